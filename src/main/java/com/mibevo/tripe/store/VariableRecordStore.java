package com.mibevo.tripe.store;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.util.ByteArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/***********************************************************************
 ;
 ;  Append-only record store backed by two files: a data file (.vsd)
 ;  holding the raw records, and an index file (.vsi) holding the
 ;  8-byte start offset of each record in the data file.
 ;
 *********************************************************************/

public class VariableRecordStore {

    // Static section
    public static int SIZEOF_LONG = 8;
 
    // Private section
        /* dataRAF 
         * the RandomAccessFile on which we will store the datafile.
         */
    private RandomAccessFile dataRAF;

        /* indexRAF
         * the RandomAccessFile on which we will store the indexfile.
         */
    private RandomAccessFile indexRAF;

        /* recordName
         * the pathname of the data file
         */
    private String recordName;

        /* count
         * number of messages in the store.
         */
    protected int count;

        /* dataLength
         * the length of the current data file we have open.
         */
    private long dataLength;

        /*  indexLength
         *  the length of the current index file we have open.
         */

    private long indexLength;

        /* ByteArray temp reusable bytearray.  VariableRecordStore
         * is typically accessed serially within a single thread - thus
         * using a temp here is both safe, and adds some optimization.
         */
    private static ByteArray _ByteArray = ByteArray.allocate(20);

    //  Public scheme.
    //
    public VariableRecordStore() {
        // Nothing is open until create or open succeeds; every record call before that fails.
        dataRAF = null;
        indexRAF = null;
        recordName = null;
    }
 
    //  name: create
    //  desc: called to build a new file object.  The file is deleted if it
    //        exists on disk.
    //
    public boolean create(String name, File dirPath) {
        // Both files are deleted and reopened, so the new store starts at length zero. The index
        // file is only tried if the data file opened.
        dataRAF = getFiles((name + ".vsd"), dirPath, true);    
        if (dataRAF != null) {
            indexRAF = getFiles((name + ".vsi"), dirPath, true);
        }        

        //  reset the counters for the empty store
        //
        count = 0;
        // The counters are reset even on failure; close below then zeroes count again.
        dataLength = 0;
        indexLength = 0;
   
        // If only one file opened, close releases it so that no half-open store remains. A file
        // already created stays on disk.
        if ( dataRAF == null || indexRAF == null) {
            close();
            return false;
        }

        //  set the recordname string.
        //
        recordName = (dirPath + File.separator + name) + ".vsd";

        return true;
    }

    //  name: open
    //  desc: called to open an EXISTING Store file on the system.
    //
    public boolean open(String name, File dirPath) {
        // Files are opened "rw", so a missing file is created empty. Opening a name that does not
        // exist yields an empty store rather than false; call exists first if that matters.
        dataRAF = getFiles((name + ".vsd"), dirPath, false);    
        indexRAF = getFiles((name + ".vsi"), dirPath, false);

        //  must calculate the index length.
        //
        if (dataRAF == null || indexRAF == null) {
            close();
            return false;
        }

        //  find out the file length of the Data & Index file.
        //
        try {
            // The cached lengths mark where put appends. Each index entry is 8 bytes, so count =
            // indexLength / 8; a 96-byte index holds 12 records. A trailing partial entry is
            // dropped by the integer division.
            dataLength = dataRAF.length();
            indexLength = indexRAF.length();
        }
        catch (IOException e) {
            Logger.error("Could not get file length for store: " + dirPath.getAbsolutePath() +
                          File.separator + name);
            return false;
        }

        //  calculate the count value on this index.
        //
        count = (int)(indexLength / SIZEOF_LONG);

        //  check the open for anything that might have gone wrong.
        //
        if (dataRAF == null || indexRAF == null) {
            return false;
        }

        //  set the recordname string.
        //
        recordName = (dirPath + File.separator + name) + ".vsd";

        return true;
    }

    //  name: delete
    //  desc: deletes ALL files from the file system that present the store
    //        passed.
    //
    public boolean delete(String name, File dirPath) {
        // The index goes first. If deleting the data file then fails, exists already reports false
        // because it requires both files. Missing files are not an error.
        if (!dirPath.exists()) {
            return false;
        }
        
        //  Delete the VSI first.
        //
        File file = new File(dirPath.getAbsolutePath() + File.separator + name + ".vsi");
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }

        //  Delete the VRS Second.
        //
        file = new File(dirPath.getAbsolutePath() + File.separator + name + ".vsd");
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }

        return true;
    }

    //  name: rename
    //  desc: renames all files for the store.
    //
    public boolean rename(String fromName, String toName, File dirPath) {
        // Both renames are attempted even if the first fails. A false result can therefore leave
        // one file under each name.
        if (!dirPath.exists()) {
            return false;
        }
        
        //  All from files
        //
        File fromvsi = new File(dirPath.getAbsolutePath() + File.separator + fromName + ".vsi");
        File fromvrs = new File(dirPath.getAbsolutePath() + File.separator + fromName + ".vsd");

        //  all to files
        //
        File tovsi = new File(dirPath.getAbsolutePath() + File.separator + toName + ".vsi");
        File tovrs = new File(dirPath.getAbsolutePath() + File.separator + toName + ".vsd");

        boolean vsi = fromvsi.renameTo(tovsi);
        boolean vrs = fromvrs.renameTo(tovrs);

        return vsi && vrs;
    }

    //  name: exists
    //  desc: returns TRUE if all the files for the store exist, else
    //        it returns false.
    //
    public boolean exists(String name, File dirPath) {
        if (!dirPath.exists()) {
            return false;
        }
        
        //  Check for VSI
        //
        File file = new File(dirPath.getAbsolutePath() + File.separator + name + ".vsi");
        if (!file.exists()) {
            return false;
        }

        //  Chck for VRS
        //
        file = new File(dirPath.getAbsolutePath() + File.separator + name + ".vsd");
        if (!file.exists()) {
            return false;
        }

        return true;
    }

    //  name: isOpen
    //  desc: returns TRUE when the dataRAF && the store is operating
    //        (the ...FD() returns VALID)
    //
    public boolean isOpen() {
        // True only when both files are open and both descriptors are still valid.
        boolean bIsOpen = false;

        try {
            if (dataRAF != null && indexRAF != null &&
                dataRAF.getFD() != null && indexRAF.getFD() != null) {
                bIsOpen = true;

                if (!dataRAF.getFD().valid() || !indexRAF.getFD().valid()) {
                    bIsOpen = false;
                }
            }
        }
        catch (IOException e) {
            bIsOpen = false;
        }

        return bIsOpen;
    }

    //  name: close
    //  desc: closes the current store file.
    //
    public boolean close() {
        // Each file is synced to disk before it is closed. If a sync fails the file is still
        // closed, and the result is false.
        boolean both = true;
        
        if (dataRAF != null) {
            try {
                dataRAF.getFD().sync();
                dataRAF.close();

                Logger.debug("Closing VariableRecordStore: ", getDataFileName());
            }
            catch (IOException e) {
                both = false;
                try {
                    dataRAF.close();
                } catch (IOException ignored) {
                }
            }
        }
        
        if (indexRAF != null) {
            try {
                indexRAF.getFD().sync();
                indexRAF.close();
            }
            catch (IOException e) {
                both = false;
                try {
                    indexRAF.close();
                } catch (IOException ignored) {
                }
            }
        }
        
        // recordName and the cached lengths are left as they were; only create or open resets
        // them.
        dataRAF = null;
        indexRAF = null;
        count = 0;
        return both;
    }

    //  name: getFiles
    //  desc: opens a single store file, deleting any existing one first
    //        when bToss is set.
    //
    private RandomAccessFile getFiles(String name, File dirPath, boolean bToss) {
        //  If the Directory doesn't exist we can't make a file there.
        //
        if (!dirPath.exists()) {
            Logger.error("Directory Path for store does not exist:", dirPath.getAbsolutePath());
            return null;
        }
        
        //  It was created but is it a directory????
        //
        if (!dirPath.isDirectory()) {
            Logger.error("Directory Path is not a directory:", dirPath.getAbsolutePath());
            return null;
        }
        
        //  Do we have permission to write to this created location????
        //
        if (dirPath.canWrite() == false) {
            Logger.error("Directory Path is not writeable:", dirPath.getAbsolutePath());
            return null;
        }
        
        //  NOW build the file in question.
        //
        File file = new File(dirPath.getAbsolutePath() + File.separator + name);

        //  Potentially delete the original.
        //
        if (file.exists() && bToss) {
            // When bToss is set, the old file must be removed, so create never appends to earlier
            // data. Failure to delete aborts the open.
            if (!file.delete()) {
                Logger.error("No permission to delete the old store file: " + file.getAbsolutePath());
                return null;
            }
        }

        //  Create the store from either scratch or as an existing file.
        //
        try {
            // "rw" creates the file when it is absent and keeps the existing content otherwise.
            return new RandomAccessFile(file, "rw");
        } catch (Exception ex) {
            Logger.error("Could not open Data file: " + file.getAbsolutePath());
            return null;
        }
    }

    //  name: getDataFileName
    //  desc: returns the data file name that we are operating on.
    //        if no data file was created, then the string will be null.
    //
    public String getDataFileName() {
        return recordName;
    }
    
    /**
     * Checks only that both files are referenced, not that their descriptors are valid as isOpen
     * does.
     */
    public boolean isStoreValid() {
        return (dataRAF != null && indexRAF != null);
    }

    /* getNumRecords() --- returns the total number of records in the
     * VariableRecordStore.  This is calculated on open, but can also
     * be updated on each put into the store.  
     */
    public int getNumRecords() {
        return count;
    }

    /* get(ii) --- copies the record at offset ii into ua at its current
     * position.  Returns the number of bytes read, or 0 if ii >= count,
     * the buffer is too small, or a read fails.
     */
    public int get(int ii, ByteArray ua) {
        // first, seek to the record we want.
        if (ii >= count) {
            // ii starts at 0. A negative ii fails at the seek below, which also returns 0.
            return 0;
        }
        
        long dpos = 0;
        long nextpos = 0;
        try {
            long fpos = (long)ii*SIZEOF_LONG;
            // Seeks only when the pointer is not already at entry ii.
            if(indexRAF.getFilePointer() != fpos) {
                indexRAF.seek((long)ii*SIZEOF_LONG);
            }
        }
        catch (Exception ex) {  
            ex.printStackTrace();
            return 0;
        }

        // The 2 reads performed below use a single ByteArray object to reduce GC
        //
        try {
            // The record length is the gap between this entry and the next. Entries of 100 and 164
            // give a 64-byte record.
            _ByteArray.clear();
            int br = indexRAF.read(_ByteArray.array(), 0, SIZEOF_LONG);
            _ByteArray.position(0);
            
            // A short read here means the index has no full entry for ii.
            if (br < SIZEOF_LONG) {
                return 0;
            }
            dpos = _ByteArray.getLong();
            
            _ByteArray.clear();
            br = indexRAF.read(_ByteArray.array(), 0, SIZEOF_LONG);
            _ByteArray.position(0);
            // The last record has no following entry, so its end is the data file length.
            if (br == -1) {
                try {
                    nextpos = dataRAF.length();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
            }
            else {
                nextpos = _ByteArray.getLong();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

        int sz = (int) (nextpos - dpos);
        
        // The check uses capacity, not limit. When it fails nothing is read and ua's position is
        // unchanged.
        if (sz > (ua.capacity()-ua.position())) {
             //user passed an insuffient buffer
             return 0;
        }
        
        // finally, read the data record 
        try {
            // On success ua's position moves forward by sz, and the data file pointer is left at
            // the end of the record.
            dataRAF.seek(dpos);
            dataRAF.readFully(ua.array(), ua.position(), sz);
            ua.position(ua.position() + sz);
            
            return sz;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }


    // put(data) -- appends the remaining bytes of data to the data file and
    // records their start offset in the index file.  Returns the number of
    // bytes written, or 0 on failure.
    //
    public int put(ByteArray ua) {
        // A buffer with nothing remaining still adds an index entry, for a zero-length record.
        // ua's position is not advanced.
        int sz = ua.remaining();

        // append data to the dataRAF
        try {
            // get moves the file pointer, so writes seek back to the cached end first.
            if (dataRAF.getFilePointer() != dataLength) {
                dataRAF.seek(dataLength);
            }
        }
        catch (Exception e) {
            Logger.error( "Seek failed: VariableRecordStore NOT not initialized properly");
            return 0;
        }

        try {
            dataRAF.write(ua.array(), ua.position(), sz);
        } 
        catch (IOException e) {
            Logger.error("Write failed: VariableRecordStore NOT not initialized properly", e);
            return 0;
        }

        // append the new offset to the indexRAF
        try {
            // If the data write succeeded but this step fails, dataLength is not advanced, so the
            // next put overwrites those bytes.
            if (indexRAF.getFilePointer() != indexLength) { 
                indexRAF.seek(indexLength);
            }
        }
        catch (IOException e1) {
            Logger.error( "Could not seek to end of VariableRecordStore Index File");
            return 0;
        }
        
        try {
            _ByteArray.clear();
            // The entry is the record's start offset, which is the data length before this write.
            // After records of 10 and 20 bytes the third entry holds 30.
            _ByteArray.putLong(dataLength);
            _ByteArray.flip();
            indexRAF.write(_ByteArray.array(), 0, SIZEOF_LONG);
        }
        catch (IOException ex) {
            Logger.error( "Could not write to end of VariableRecordStore Index File");
            return 0;
        }

        // The counters advance only after both writes succeed.
        dataLength += sz;
        indexLength += SIZEOF_LONG;
        ++count;

        return sz;
    }

    /* flush() --- flush the indexRAF and dataRAF to disk  
     */
    public void flush() throws IOException { 
        // If the data sync throws, the index is not synced; the exception is logged and then
        // rethrown.
        try {
            if (dataRAF != null) { 
                dataRAF.getFD().sync();
            }
        
            if (indexRAF != null) {
                indexRAF.getFD().sync();
            }
        }
        catch (IOException e2) {
            Logger.error("exception in VariableRecordStore.flush()", e2);
            throw e2;
        }
    }
}
