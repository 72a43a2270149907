package com.mibevo.tripe.protocol.soup;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.network.CoreURL;
import com.mibevo.tripe.network.ServerClient;
import com.mibevo.tripe.ops.Command;
import com.mibevo.tripe.ops.CommandTree;
import com.mibevo.tripe.store.SessionListener;
import com.mibevo.tripe.store.SessionStore;
import com.mibevo.tripe.util.ByteArray;
import com.mibevo.tripe.util.StringPad;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * A TCP/IP Server that provides component MessageStore data via the SOUP Protocol.
 * 
 */

public class SoupServer extends AbstractTCPServer implements SessionListener {

  /**
   * Keys are usernames right-padded to USERNAME_SIZE (32); every lookup must pad the same way or
   * it will miss.
   */
  protected HashMap<String, Login> logins = new HashMap<String, Login>();
  private final ArrayList<SoupServerClient> clients = new ArrayList<SoupServerClient>();
  private SessionStore store;

  /**
   * Constructor for a named SoupServer.
   */
  public SoupServer(Multiplexor mux, CommandTree tree, String name) {
    super(mux, tree, name);
    // Registers this server's operator commands on the tree during construction.
    addCommands(tree);
  }

  @Override
  public ServerClient getServerConnection(SocketChannel channel) {
    // A pooled client is cleared before it takes the new channel, so no state from its previous
    // connection carries over; both paths end in initialize.
    SoupServerClient client = (SoupServerClient) freePool.poll();

    if (client == null) {
      client = new SoupServerClient(mux, this, channel);
    } else {
      client.clear();
      client.setChannel(channel);
    }

    client.initialize();

    return client;
  }

  /**
   * Sets the Session Store for <code>this</code> SoupServer and registers it for session events.
   * 
   * @param store - SessionStore to assign to <code>this</code> SoupServer.
   */
  public void setSessionStore(SessionStore store) {
    // From here on the server receives the store's session and message events and passes them to
    // its clients.
    this.store = store;
    store.addListener(this);
  }

  /**
   * Adds a login to <code>this</code> SoupServer.
   * 
   * @param user - String username.
   * @param password - String password.
   */
  public void addLogin(String user, String password) {
    // put replaces any login with the same padded name, resetting its blocked flag, throttle,
    // override flag and client link.
    String u = StringPad.padRight(user, SoupConstants.USERNAME_SIZE);
    String p = StringPad.padRight(password, SoupConstants.PASSWORD_SIZE);

    Login l = new Login(u, p);
    logins.put(u, l);
  }

  /**
   * Adds a login to <code>this</code> SoupServer specifying whether it may override a previous login.
   * 
   * @param user - String username.
   * @param password - String password.
   * @param override - boolean override previous login flag.
   */
  public void addLogin(String user, String password, boolean override) {
    // The same replacement rule applies as in the two-argument form.
    String u = StringPad.padRight(user, SoupConstants.USERNAME_SIZE);
    String p = StringPad.padRight(password, SoupConstants.PASSWORD_SIZE);

    Login l = new Login(u, p, override);
    logins.put(u, l);
  }

  /**
   * Removes a specific user login.
   * 
   * @param user - String username to remove.
   * @return true if <code>user</code> was found and removed.
   */
  public boolean removeLogin(String user) {
    // Pads the name to match the stored key; an unpadded name would never be found.
    if (logins.remove(StringPad.padRight(user, SoupConstants.USERNAME_SIZE)) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns a printable listing of all logins.
   * 
   * @return String rep of the users.
   */
  public String listLogins() {
    // sb is shared with the status methods; it is reset here, and the returned String is a copy,
    // so later reuse does not change it.
    sb.setLength(0);
    if (logins.size() == 0) {
      return "None";
    }

    int count = 1;
    Iterator<Map.Entry<String, Login>> it = logins.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Login> pairs = it.next();

      sb.append(count++).append(" ");
      pairs.getValue().toString(sb);
      sb.append("\r\n");
    }

    return sb.toString();
  }

  /**
   * Validates a login request.
   * 
   * @param user - username byte[].
   * @param password - password byte[].
   * @return the matching Login, or null if the user is unknown or the password does not match. Extending classes may
   *         override this to verify usernames and passwords by other means.
   */
  public Login validateLogin(byte[] user, byte[] password) {
    // The raw bytes must equal the padded key, trailing spaces included, so only a full 32-byte
    // username field can match; the bytes are decoded with the platform default charset.
    String result = new String(user);

    Login login = logins.get(result);
    if (login == null) {
      return null;
    } else {
      // The password is compared the same way, against its 32-character padded form.
      String checkPassword = new String(password);
      if (login.password.equals(checkPassword)) {
        return login;
      } else {
        return null;
      }
    }
  }

  /**
   * Checks whether the requested session is valid. A blank session is always accepted; otherwise it must match the
   * session store. Without a session store every session is rejected.
   * 
   * @param session
   */
  public boolean sessionValidated(byte[] session) {
    // Without a store every session is refused, blank ones included.
    if (store == null) {
      Logger.debug(name(), "Session store is null, no start of session user rejected");
      return false;
    }

    // A session made only of spaces, or a zero-length one, counts as blank and is accepted without
    // asking the store.
    boolean blanks = true;
    for (int i = 0; i < session.length; i++) {
      if (session[i] != ' ') {
        blanks = false;
      }
    }

    if (blanks) {
      return true;
    } else {
      // A non-blank session must match the store's session.
      if (!store.matches(session)) {
        return false;
      }
    }

    return true;
  }

  public SessionStore getStore() {
    return store;
  }

  @Override
  public void onNewClient(ServerClient client) {
    Logger.event(name(), "New client connected:", client.toString());
    clients.add((SoupServerClient) client);
  }

  @Override
  public void onServerClientDisconnect(ServerClient client) {
    // The disconnect is logged only when the channel is still open; the client is unlinked from
    // the list and from its login either way.
    super.onServerClientDisconnect(client);

    SoupServerClient soupclient = (SoupServerClient) client;
    if (client != null && client.getChannel() != null && client.getChannel().isOpen()) {
      Logger.event(name(), "Client disconnected:", soupclient);
    }

    removeServerClient(soupclient);
  }

  @Override
  public void onStartOfSession() {
    // Works on a copy because a client may disconnect during its callback, which removes it from
    // this.clients.
    ArrayList<SoupServerClient> clients = new ArrayList<SoupServerClient>(this.clients);
    int size = clients.size();

    for (int i = 0; i < size; i++) {
      SoupServerClient client = clients.get(i);
      client.onStartOfSession();
    }
  }

  @Override
  public void onEndOfSession() {
    // Copied for the same reason as in onStartOfSession.
    ArrayList<SoupServerClient> clients = new ArrayList<SoupServerClient>(this.clients);
    int size = clients.size();

    for (int i = 0; i < size; i++) {
      SoupServerClient client = clients.get(i);
      client.onEndOfSession();
    }
  }

  @Override
  public void onStartOfDay() {
    // Copied for the same reason as in onStartOfSession.
    ArrayList<SoupServerClient> clients = new ArrayList<SoupServerClient>(this.clients);
    int size = clients.size();

    for (int i = 0; i < size; i++) {
      SoupServerClient client = clients.get(i);
      client.onStartOfDay();
    }
  }

  @Override
  public void onEndOfDay() {
    // Copied for the same reason as in onStartOfSession.
    ArrayList<SoupServerClient> clients = new ArrayList<SoupServerClient>(this.clients);
    int size = clients.size();

    for (int i = 0; i < size; i++) {
      SoupServerClient client = clients.get(i);
      client.onEndOfDay();
    }
  }

  @Override
  public void onMessagesFlushed() {
    int size = clients.size();

    for (int i = 0; i < size; i++) {
      SoupServerClient client = clients.get(i);
      client.onMessagesFlushed();
    }
  }

  @Override
  public void onMessageAdded(int sequenceNum, ByteArray message) {
    ArrayList<SoupServerClient> clients = new ArrayList<SoupServerClient>(this.clients);
    int size = clients.size();

    // A client may disconnect while this loop runs, so it runs over a copy of the list; the message's
    // position and limit are restored after each client so every client sees the same view.
    for (int i = 0; i < size; i++) {
      try {
        SoupServerClient client = clients.get(i);

        int position = message.position();
        int limit = message.limit();
        client.onMessageAdded(sequenceNum, message);
        message.position(position);
        message.limit(limit);

      } catch (IndexOutOfBoundsException ioobe) {
        // midstream disconnect... just ignore it
        Logger.error(name(), "Index out of bounds on SoupClient. Ignored due to a midstream disconnect", i, size);
      }
    }
  }

  @Override
  public void status(StringBuilder sb) {
    super.status(sb);

    if (store != null) {
      sb.append(store).append("\r\n");
    } else {
      sb.append("Store: NULL").append("\r\n");
    }

    sb.append(" Logins: ").append(logins.size());
    sb.append(" Clients: ").append(clients.size()).append("\r\n");
    int size = clients.size();

    for (int i = 0; i < size; i++) {
      SoupServerClient client = clients.get(i);
      sb.append(i + 1).append(": ").append(client).append("\r\n");
    }
  }

  public int size() {
    return clients.size();
  }

  /**
   * Each entry is user:state:incoming:sequence, with :Throttled appended for throttled clients;
   * entries are joined by ';' with none after the last.
   */
  public void opsStatus(StringBuilder sb) {
    sb.append(",Clients=").append(clients.size());
    if (clients.size() > 0) {
      sb.append(",Names=");

      Iterator<SoupServerClient> iter = clients.iterator();
      while (iter.hasNext()) {
        SoupServerClient client = iter.next();
        sb.append(client.getUser()).append(":");
        sb.append(client.getState()).append(":");
        sb.append(client.getIncoming()).append(":");
        sb.append(client.getSequenceNum());
        if (client.isThrottled()) {
          sb.append(":Throttled");
        }
        if (iter.hasNext()) {
          sb.append(';');
        }
      }
    }
  }

  /**
   * Adds commands to <code>this</code> SoupServer.
   * 
   * @param tree - CommandTree to add Commands to.
   */
  public void addCommands(CommandTree tree) {
    tree.addCommand(new Command("status") {
      @Override
      public String execute(String[] args) {
        // The command shares sb with listLogins and listUsers, so each resets it before writing.
        SoupServer.this.sb.setLength(0);

        SoupServer.this.status(SoupServer.this.sb);
        return SoupServer.this.sb.toString();
      }
    });

    tree.addCommand(new Command("setServerURL") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 1) {
          return "Usage: setServerURL <url>";
        }

        try {
          CoreURL url = new CoreURL(args[0]);
          setURL(url);
        } catch (Exception e) {
          Logger.error(SoupServer.this.name(), "Unable to set the Server URL:", e);
          return "ERROR: Unable to set Server URL: " + e.getMessage();
        }

        return "Listening URL set to: " + args[0];
      }
    });

    tree.addCommand(new Command("initServer") {
      @Override
      public String execute(String[] args) {
        if (initServer()) {
          return "initServer completed";
        } else {
          return "initServer failed";
        }
      }
    });

    tree.addCommand(new Command("stopServer") {
      @Override
      public String execute(String[] args) {
        // The single argument is a confirmation only; its value is not checked.
        if (args == null || args.length != 1) {
          return "Usage: stopServer now";
        }

        if (stopServer()) {
          return "stopServer completed";
        } else {
          return "stopServer failed";
        }
      }
    });

    tree.addCommand(new Command("addLogin") {
      @Override
      public String execute(String[] args) {
        if (args == null || !(args.length == 2 || args.length == 3)) {
          return "Usage: addLogin <user> <password> [override previous login]";
        }

        if (args.length == 2) {
          addLogin(args[0], args[1]);
        } else if (args.length == 3) {
          // parseBoolean accepts only 'true', ignoring case; any other text gives false rather
          // than an error.
          boolean override = false;
          try {
            override = Boolean.parseBoolean(args[2]);
          } catch (Exception e) {
            return "Usage: addLogin <user> <password> [override previous login]";
          }

          addLogin(args[0], args[1], override);
        }

        return "Login added " + args[0];
      }
    });

    tree.addCommand(new Command("removeLogin") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 1) {
          return "Usage: removeLogin <user>";
        }

        if (removeLogin(args[0])) {
          return "Login removed " + args[0];
        } else {
          return "removeLogin failed:";
        }
      }
    });

    tree.addCommand(new Command("listLogins") {
      @Override
      public String execute(String[] args) {
        return listLogins();
      }
    });

    tree.addCommand(new Command("listUsers") {
      @Override
      public String execute(String[] args) {
        String users = listUsers();
        if (users == null) {
          return "listUsers failed";
        } else {
          return users;
        }
      }
    });

    tree.addCommand(new Command("killUser") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 1) {
          return "Usage: killUser <user #>";
        }

        if (killUser(args[0])) {
          return "killUser succeeded";
        } else {
          return "killUser failed";
        }
      }
    });

    tree.addCommand(new Command("killAllClients") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 1) {
          return "Usage: killAllClients now";
        }

        if (killAllClients()) {
          return "killAllClients succeeded";
        } else {
          return "killAllClients failed";
        }
      }
    });

    tree.addCommand(new Command("blockUser") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 1) {
          return "Usage: blockUser <user #>";
        }

        if (blockUser(args[0])) {
          return "blockUser succeeded";
        } else {
          return "blockUser failed";
        }
      }
    });

    tree.addCommand(new Command("unblockUser") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 1) {
          return "Usage: unblockUser <user #>";
        }

        if (unblockUser(args[0])) {
          return "unblockUser succeeded";
        } else {
          return "unblockUser failed:";
        }
      }
    });

    tree.addCommand(new Command("throttleUser") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 2) {
          return "Usage: throttleUser <user #> <msgs/second>";
        }

        try {
          // A non-numeric rate makes parseInt throw, which is reported as a failure.
          boolean throttleResult = throttleUser(args[0], Integer.parseInt(args[1]));
          if (!throttleResult) {
            return "throttleUser failed";

          } else {
            return "throttleUser succeeded";
          }
        } catch (Exception e) {
          return "throttleUser failed";
        }
      }
    });

    tree.addCommand(new Command("setWriteBufSize") {
      @Override
      public String execute(String[] args) {
        if (args == null || args.length != 1) {
          return "Usage: setWriteBufSize <# of KB for the output buffer>";
        }

        int newBufSize = 1024 * 1024;
        try {
          newBufSize = Integer.parseInt(args[0]);
          newBufSize *= 1024;
        } catch (Exception e) {
          return "Error: Invalid buffer size";
        }

        return "WriteBufSize set to " + newBufSize;
      }
    });
  }

  /**
   * Returns a printable list of client users connected to <code>this</code> object.
   * 
   * @return String listing, or "None" if no clients are connected.
   */
  public String listUsers() {

    if (clients.size() == 0) {
      return "None";
    }
    sb.setLength(0);

    Iterator<SoupServerClient> iter = clients.iterator();
    int clientCount = 1;
    while (iter.hasNext()) {
      sb.append(clientCount++).append(": ");

      SoupServerClient client = iter.next();
      sb.append(client);
      sb.append("\r\n");
    }

    return sb.toString();
  }

  /**
   * Causes <code>this</code> SoupServer to kill all connected clients.
   * 
   * @return true on success.
   */
  public boolean killAllClients() {
    // Returns false when no clients are connected, so an empty server reports failure.
    if (clients.size() == 0) {
      return false;
    }

    // iterate over a copy, removeServerClient modifies the client list
    Iterator<SoupServerClient> iter = new ArrayList<SoupServerClient>(clients).iterator();
    while (iter.hasNext()) {
      SoupServerClient client = iter.next();
      // The client is unlinked from the list and from its login before shutdown, so its login no
      // longer points at it.
      removeServerClient(client);
      client.shutdown(client.getChannel());
    }

    return true;
  }

  /**
   * Causes a specific client user to be disconnected.
   * 
   * @param user - String username.
   * @return true if <code>user</code> was found, removed and disconnected.
   */
  public boolean killUser(String user) {
    if (user == null) {
      return false;
    }

    // The name is padded to find the login; the result is false when the login is unknown or has
    // no linked client.
    String u = StringPad.padRight(user, SoupConstants.USERNAME_SIZE);

    Login login = logins.get(u);
    if (login == null) {
      return false;
    } else {
      if (login.client != null) {
        SoupServerClient soupclient = login.client;

        removeServerClient(soupclient);
        soupclient.shutdown(soupclient.getChannel());
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Prevents a specific client user from logging in.
   * 
   * @param user - String username which will be blocked.
   * @return true if <code>user</code> was found and blocked...otherwise false.
   */
  public boolean blockUser(String user) {
    if (user == null) {
      return false;
    }

    String u = StringPad.padRight(user, SoupConstants.USERNAME_SIZE);

    Login login = logins.get(u);

    if (login == null) {
      return false;
    } else {
      // Blocking also shuts down the user's connected client; the login entry itself stays.
      login.setBlocked(true);
      return true;
    }
  }

  /**
   * Allows a specific client user to log into <code>this</code> server.
   * 
   * @param user - String username.
   * @return true if <code>user</code> was successfully unblocked.
   */
  public boolean unblockUser(String user) {
    if (user == null) {
      return false;
    }

    String u = StringPad.padRight(user, SoupConstants.USERNAME_SIZE);

    Login login = logins.get(u);

    if (login == null) {
      return false;
    } else {
      login.setBlocked(false);
      return true;
    }
  }

  /**
   * Causes a specific client user to have a processing throttle applied.
   * 
   * @param user - String username.
   * @param msgsPerSecond - int messages per second to process.
   * @return true if <code>user</code> was found and throttle was set.
   */
  public boolean throttleUser(String user, int msgsPerSecond) {
    if (user == null) {
      return false;
    }

    String u = StringPad.padRight(user, SoupConstants.USERNAME_SIZE);

    Login login = logins.get(u);

    if (login == null) {
      return false;
    } else {
      // The throttle is stored on the login, so it outlasts the connection, and it is also applied
      // at once to a connected client.
      login.setThrottle(msgsPerSecond);
      return true;
    }
  }

  public String status() {
    sb.setLength(0);
    status(sb);
    return sb.toString();
  }

  @Override
  public void open() {
  }

  /**
   * <p>
   * Internal class that describes login details.
   * </p>
   */
  final class Login {

    /**
     * user and password are held in their padded forms, as built by addLogin.
     */
    private String user;
    private String password;
    private boolean override = false;
    /**
     * The connection currently logged in under this user, or null; removeServerClient and
     * isAlreadyConnected clear it.
     */
    private SoupServerClient client = null;
    private boolean blocked = false;
    /**
     * Values of 0 or below are left out by toString and logged as disabled.
     */
    private int throttleNumPerSecond = 0;

    Login(String user, String password) {
      this.user = user;
      this.password = password;
    }

    Login(String user, String password, boolean override) {
      this.user = user;
      this.password = password;
      this.override = override;
    }

    public boolean override() {
      return override;
    }

    public int throttleNumPerSecond() {
      return throttleNumPerSecond;
    }

    /**
     * Clears a stale link as a side effect: a client whose state contains DONE no longer counts as
     * connected, so the user may log in again.
     */
    public boolean isAlreadyConnected() {
      if (client == null) {
        return false;
      }
      if (client.getState().contains("DONE")) {
        client = null;
        return false;
      }
      return true;
    }

    public boolean isBlocked() {
      return blocked;
    }

    public void setClient(SoupServerClient client) {
      this.client = client;
    }

    public SoupServerClient getClient() {
      return this.client;
    }

    public void setBlocked(boolean blocked) {
      this.blocked = blocked;

      if (blocked) {
        Logger.event(name(), "Client blocked", user);
        if (client != null) {
          client.shutdown(client.getChannel());
        }
      } else {
        Logger.event(name(), "Client unblocked", user);
      }
    }

    public void setThrottle(int throttle) {
      this.throttleNumPerSecond = throttle;

      if (client != null) {
        client.setIncomingThrottle(throttle);
      }

      if (throttle > 0) {
        Logger.event(name(), "Throttle set to", throttle, "for", user);
      } else {
        Logger.event(name(), "Throttle disabled for", user);
      }
    }

    public void toString(StringBuilder sb) {
      // trim removes the padding added by addLogin, so the listing shows the names as entered.
      sb.append(user.trim()).append(", ").append(password.trim());

      if (override) {
        sb.append(", override");
      }

      if (blocked) {
        sb.append(", Blocked");
      }

      if (throttleNumPerSecond > 0) {
        sb.append(", Throttle:").append(throttleNumPerSecond);
      }

      if (client != null) {
        sb.append(", ").append(client);
      }
    }
  }

  public void removeServerClient(ServerClient soupclient) {
    // Stops at the first login linked to this client, which holds as long as a client is attached
    // to at most one login.
    clients.remove(soupclient);

    Iterator<Map.Entry<String, Login>> it = logins.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Login> pairs = it.next();

      Login login = pairs.getValue();

      // Identity comparison: only this exact client object is unlinked.
      if (login.client != null && login.client == soupclient) {
        login.client = null;
        break;
      }
    }
  }
}
