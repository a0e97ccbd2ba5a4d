/*
 * Keeps a list of money records in memory and mirrors it to the app-private file mc_ml.bin. The
 * constructor loads the file. insert appends one record and removeEntries drops records from the
 * front; both then rewrite the whole file. The file holds a record count followed by three ints
 * and a long per record, written and read in the same order through object streams.
 */
package com.elravo.kingdom;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class MoneyLog {

    /**
     * Non-static inner class, so records are created through a MoneyLog instance, as ReadFile and
     * insert do.
     */
    public class FileDBRecord {
        public int action;
        public int value;
        public int cost;
        public long time;
        
        public FileDBRecord() {
        }
        
        public FileDBRecord(int action, int value, int cost, long timestamp) {
            this.action = action;
            this.value = value;
            this.cost = cost;
            this.time = timestamp;
        }
    };
    
    private Vector<FileDBRecord> 	fileRecords;
    
    public MoneyLog() {
        try {
            
            fileRecords = new Vector<FileDBRecord>(10);

            ReadFile();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
        
    /**
     * Clears the list first so it holds only what the file contains. A missing file leaves it
     * empty, and a read error keeps the records read before it.
     */
    private void ReadFile() {
        fileRecords.removeAllElements();
        try {
            
            FileInputStream file = SDLActivity.mSingleton.openFileInput("mc_ml.bin");
            ObjectInputStream input = new ObjectInputStream (file);
            
            int count = input.readInt();
            for (int i=0; i<count; i++ ) {
                FileDBRecord rec = new FileDBRecord();
                
                rec.action = input.readInt();
                rec.value = input.readInt();
                rec.cost = input.readInt();
                rec.time = input.readLong();
                
                fileRecords.add(rec);
            }

            input.close();
            file.close();
            
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * openFileOutput in private mode replaces the old file, so every call writes the full list
     * from scratch.
     */
    private void UpdateFile() {
        
        try {
            FileOutputStream file = SDLActivity.mSingleton.openFileOutput("mc_ml.bin", Context.MODE_PRIVATE);
            ObjectOutputStream output = new ObjectOutputStream(file);
            
            output.writeInt(fileRecords.size());
            for (FileDBRecord fileDBRecord : fileRecords) {
                output.writeInt(fileDBRecord.action);
                output.writeInt(fileDBRecord.value);
                output.writeInt(fileDBRecord.cost);
                output.writeLong(fileDBRecord.time);
            }
            
            output.flush();
            file.flush();
            
            output.close();
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }
    
    public boolean HasRecords() {
        return (fileRecords.size() > 0);
    }
    
    /**
     * Returns null for an index at or past the end; a negative index passes the check and
     * elementAt throws.
     */
    public FileDBRecord getEntry(int index) {
        if (fileRecords.size() > index) {
            return fileRecords.elementAt(index);
        }
        return null;
    }
    
    public void insert(int action, int value, int cost, long timestamp) {
        try {
            fileRecords.add(new FileDBRecord(action, value, cost, timestamp));
            UpdateFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes the oldest records first and stops early if the list empties. Example: with five
     * records and count 3, the last two remain, now at indexes 0 and 1. The file is rewritten even
     * when count is 0.
     */
    public void removeEntries(int count) {
        try {
            for (int i=0; i<count && fileRecords.size() > 0; i++) {
                fileRecords.removeElementAt(0);
            }
            UpdateFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }
}
