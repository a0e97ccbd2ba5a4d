package com.elravo.kingdom;

import android.content.Context;

import com.seventeenbullets.offerwall.TransactionObj;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class OfferLog 
{
	public Vector<Transaction> fileRecords;
	public class Transaction
	{
		public String gameId;
		public String transactionId;
		public int money = 0;
		public boolean completed = false;
		public Transaction()
		{
		}
		
		public Transaction(TransactionObj obj)
		{
			gameId = obj.gameId;
			transactionId = obj.transactionId;
			money = obj.money;
			completed = false; // not completed yet
		}
	}
	
	public void ReadFile()
	{
		fileRecords.removeAllElements();
		try {
		FileInputStream fis;
		fis = SDLActivity.mSingleton.openFileInput("mc_ol.bin");
		ObjectInputStream ois;

		ois = new ObjectInputStream(fis);		
		if (ois.available() != 0)
		{
            Transaction x;
            int cnt = ois.readInt();
            for(int i = 0; i < cnt ; i++)
            {
            	x = new Transaction();
            	x.gameId = (String)ois.readObject();
            	x.transactionId = (String)ois.readObject();
            	x.money = ois.readInt();
            	x.completed = ois.readBoolean();
            	fileRecords.add(x);
            }
            
            ois.close();
            fis.close();
		}

		} catch (FileNotFoundException e) {
			return;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void UpdateFile()
	{
		try {
			FileOutputStream fos;
			fos = SDLActivity.mSingleton.openFileOutput("mc_ol.bin", Context.MODE_PRIVATE);
			ObjectOutputStream oos;

			oos = new ObjectOutputStream(fos);
			oos.writeInt(fileRecords.size());
			for(Transaction x : fileRecords)
			{
        		oos.writeObject(x.gameId);
        		oos.writeObject(x.transactionId);
        		oos.writeInt(x.money);
        		oos.writeBoolean(x.completed);
			}
			oos.flush();
			fos.flush();
			oos.close();
			fos.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public OfferLog()
	{
		try
		{
			fileRecords = new Vector<Transaction>(10);
			ReadFile();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void insert(TransactionObj trObj)
	{
		try
		{
			fileRecords.add(new Transaction(trObj));
			UpdateFile();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
}
