/*
 * Saves a small settings object to a fixed file under the storage root and reads it back, using
 * Java object serialization. saveFile writes the whole SetupData instance. readFile reads it back
 * and lets only the SetupData class through during deserialization. When the file is missing,
 * unreadable or holds another class, readFile falls back to a fresh default instance, so callers
 * never get null. Both methods build the same path from Config.SDCardRoot and
 * Config.RootDirectoryPath.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import jalsanor.hamastars.ebook.Loader.Config;

public class SetupFile {
	private String DEV ="SetupFile";
	
	/**
	 * The object is written and read as a whole. No serialVersionUID is declared, so adding,
	 * removing or renaming a field changes the computed one. An older file then fails with
	 * InvalidClassException, and readFile returns defaults.
	 */
	public static class SetupData implements Serializable {
		public boolean bookFlipperEffectDefaultEnable = true;
		/**
		 * Copied from Config when an instance is constructed, so a later change to Config does not
		 * affect an already loaded object.
		 */
		public int BookCaseCategoryState = Config.BookCaseCategoryState;
		public int bookCaseBackgroundStyle = 1; 
	}
	
	public void saveFile(SetupData setupData){
		FileOutputStream fos;
		try {
			Log.d(DEV,"path = " + Config.SDCardRoot+"/"+ Config.RootDirectoryPath+"/SetupData.dat");
			// FileOutputStream replaces any existing file but does not create missing directories.
			// A missing directory ends in FileNotFoundException, and nothing is saved.
			fos = new FileOutputStream(Config.SDCardRoot+"/"+ Config.RootDirectoryPath +"/SetupData.dat");
			 ObjectOutputStream oos = new ObjectOutputStream(fos);  	            
			 oos.writeObject(setupData);  
			 // Closing the object stream flushes its buffered data before the underlying file
			 // stream is closed.
			 oos.close();
			 fos.close();  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public SetupData readFile(){
		FileInputStream fis;
		SetupData setupData = null;
		try {
			Log.d(DEV,"path = " + Config.SDCardRoot+"/"+ Config.RootDirectoryPath+"/SetupData.dat");
			fis = new FileInputStream(Config.SDCardRoot+"/"+ Config.RootDirectoryPath+"/SetupData.dat");
			// resolveClass runs for every class descriptor in the stream, so anything but
			// SetupData is rejected before it is loaded. SetupData's fields are all primitives, so
			// no other descriptor is needed. A rejection surfaces as an IOException and is handled
			// below.
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!SetupData.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in setup data");
					}
					return super.resolveClass(desc);
				}
			};
            setupData = (SetupData)ois.readObject();
            ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(DEV,"FileNotFoundException e = " +e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(DEV,"IOException e = " +e.toString());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(DEV,"ClassNotFoundException e = " +e.toString());
		}
		// Every failure path leaves setupData null, which is turned into a default object here.
		if (setupData != null) {
			Log.d(DEV,"readFile: state = "+ setupData.BookCaseCategoryState);
			return setupData;
		} else {
			Log.d(DEV,"readFile: data is null");
			return new SetupData();
		}
	}
}
