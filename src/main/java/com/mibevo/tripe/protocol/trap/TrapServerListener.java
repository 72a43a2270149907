/*
 * Callbacks for a server that receives TRAP tickets. A ticket request arrives already split into
 * fields for the near leg and the forward leg. Prices and amounts come as FXAPrice, sides as
 * booleans, and direction indicators as chars. A cancel request carries only the ticket id.
 */
package com.mibevo.tripe.protocol.trap;

import com.mibevo.tripe.util.FXAPrice;

public interface TrapServerListener {
	
    // This method is called when a new Trap Ticket Message is received by the Server
    void onTicketRequest(char targetScreen, char dealType,
                        String ticketId,
                        String counterparty, String currencyPair,
                        boolean isBuySide,
                        FXAPrice spotPrice,
                        FXAPrice maxSpotPrice,
                        String valueDate,
                        String splitIndicator,
                        FXAPrice amount,
                        boolean isBuyCurrency,
                        char farPointsDirectionIndicator,
                        String forwardValueDate,
                        String forwardSplitIndicator,
                        FXAPrice farPoints,
                        boolean forwardIsBuyCurrency,
                        char forwardPointsDirectionIndicator);
    
    /**
     * Called with only the ticket id to identify the ticket being cancelled.
     */
    void onTicketCancelRequest(String ticketId);
}
