package com.lanmelia.android.currency.datastore;

import android.content.Context;
import android.os.Environment;

import com.lanmelia.android.currency.CurrencyActivity;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.Logger;
import com.lanmelia.android.currency.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class DataStoreManager. This is an abstraction of data persist.
 * All the persist is to lower layer of the storage system.
 * 
 *
 */
public class DataStoreManager 
{
	
	private final Context context;
	/**
	 * Set lazily by getCacheDir and then reused for this instance.
	 */
	private File cacheDir;
	
	/**
	 * Instantiates a new data store manager.
	 *
	 * @param context the context used to access storage. 
	 */
	public DataStoreManager(Context context)
	{
		Assert.argNotNull(context, "context");
		this.context = context;
	}
	
	/**
	 * Determines the data store context has to passed key or not. 
	 *
	 * @param key 	the key of object. 
	 * @return 		<code>true</code> if contain the key, otherwise, <code>false</code>.
	 */
	public boolean contains(String key)
	{
		Assert.argNotNullOrEmpty(key, "key");
		
		// Only checks the app's private file list for key plus ".cps"; the file is not opened.
		String fileName = toFileName(key);
		for (String name : context.fileList())
		{
			if (StringUtils.stringEquals(name, fileName))
				return true;
		}
		return false;
	}
	
	/**
	 * Gets the persisted object from data context. Return null if key doesn't exist. 
	 * The object has to implement {@link Serializable}. 
	 *
	 * @param key 	the key of object. 
	 * @return the persisted object or null.
	 */
	public Serializable getObject(String key)
	{
		Assert.argNotNullOrEmpty(key, "key");
		try
		{
			// false selects Java deserialization, so the file must have been written by
			// setObject(String, Serializable).
			return (Serializable) readValue(key, false);
		}
		catch(Exception e)
		{
			// I/O, class-not-found and cast failures are rethrown unchecked as
			// DataStoreManagerException.
			throw new DataStoreManagerException(e);
		}
	}
	
	/**
	 * Sets the persisted object to data context. 
	 * The object has to implement {@link Serializable}. 
	 *
	 * @param key 		the key of object. 
	 * @param object 	the object to persist. 
	 */
	public void setObject(String key, Serializable object)
	{
		Assert.argNotNullOrEmpty(key, "key");
		Assert.argNotNull(object, "object");
		try
		{
			writeValue(key, object, false);
		}
		catch(Exception e)
		{
			throw new DataStoreManagerException(e);
		}
	}
	
	/**
	 * Gets the persisted object from data context. Return null if key doesn't exist. 
	 * The object has to implement {@link JSONConvertable} and have a constructor taking JSONObject as argument. 
	 *
	 * @param key 			the key of object. 
	 * @param objectClass 	the class of object. 
	 * @return the persisted object or null.
	 */
	public JSONConvertable getObject(String key, Class objectClass)
	{
		Assert.argNotNullOrEmpty(key, "key");
		Assert.argNotNull(objectClass, "objectClass");
		
		Constructor con;
		try
		{
			// The class needs a public constructor taking exactly one JSONObject.
			con = objectClass.getConstructor(new Class[] { JSONObject.class });
		}
		catch(Exception e)
		{
			// If argFail returns, con stays null and reading a stored value then fails as
			// DataStoreManagerException.
			Assert.argFail(e.getMessage());
			con = null;
		}
		
		try
		{
			// true reads the whole file as UTF-8 text; a missing file gives null and so a null
			// result.
			String text = (String) readValue(key, true);
			JSONConvertable ret = null;
			if (text != null)
			{
				ret = (JSONConvertable) con.newInstance(new JSONObject(text));
			}
			
			return ret;
		}
		catch(Exception e)
		{
			throw new DataStoreManagerException(e);
		}
	}
	
	/**
	 * Sets the persisted object to data context. 
	 * The object has to implement {@link JSONConvertable}. 
	 *
	 * @param key 	the key of object. 
	 * @param t 	the object to persist. 
	 */
	public void setObject(String key, JSONConvertable t)
	{
		Assert.argNotNullOrEmpty(key, "key");
		Assert.argNotNull(t, "t");
		
		try
		{
			String text = t != null ? t.toJSONObject().toString() : null;
			// Stored as the JSON text of toJSONObject, replacing any earlier value for the key.
			writeValue(key, text, true);
		}
		catch(Exception e)
		{
			throw new DataStoreManagerException(e);
		}
	}

	/**
	 * Gets the persisted object list from data context. Return null if key doesn't exist. 
	 * The objects have to implement {@link JSONConvertable} and have a constructor taking JSONObject as argument. 
	 *
	 * @param key 			the key of object. 
	 * @param objectClass 	the class of object. 
	 * @return the persisted object list or null.
	 */
	public List getObjectList(String key, Class objectClass)
	{
		Assert.argNotNullOrEmpty(key, "key");
		Assert.argNotNull(objectClass, "objectClass");
		
		Constructor con;
		try
		{
			con = objectClass.getConstructor(new Class[] { JSONObject.class });
		}
		catch(Exception e)
		{
			Assert.argFail(e.getMessage());
			con = null;
		}
		
		try
		{
			String text = (String) readValue(key, true);
			if (text != null)
			{
				// The file must hold a JSON array of objects, as written by setObjectList.
				JSONArray jsonArray = new JSONArray(text);
				List ret = new ArrayList();
				for (int index = 0; index < jsonArray.length(); index++)
				{
					// Each element is built through the same JSONObject constructor, and list
					// order is kept.
					ret.add(con.newInstance(jsonArray.getJSONObject(index)));
				}
				
				return ret;
			}
			
			// Null means no file for the key; a stored empty array gives an empty list.
			return null;
		}
		catch(Exception e)
		{
			throw new DataStoreManagerException(e);
		}
	}

	/**
	 * Sets the persisted object list to data context. 
	 * The objects have to implement {@link JSONConvertable}. 
	 *
	 * @param key 			the key of object. 
	 * @param list 			the list of object to persist. 
	 */
	public void setObjectList(String key, List list)
	{
		Assert.argNotNullOrEmpty(key, "key");
		Assert.argNotNull(list, "list");
		
		try
		{
			String text = null;
			
			if (list != null)
			{
				JSONArray array = new JSONArray();
				for (Iterator itor = list.iterator(); itor.hasNext(); )
				{
					JSONConvertable element = (JSONConvertable) itor.next();
					// Every element must implement JSONConvertable, otherwise the
					// ClassCastException is wrapped as DataStoreManagerException.
					array.put(element.toJSONObject());
				}
				text = array.toString();
			}
			
			writeValue(key, text, true);
		}
		catch(Exception e)
		{
			throw new DataStoreManagerException(e);
		}
	}
	
	/**
	 * Determines whether ths file cache readable. 
	 * 
	 *
	 * @return true, if the file cache readable. 
	 */
	public boolean isFileCacheReadable() {
		String state = Environment.getExternalStorageState();
		// Read-only media still count as readable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Determines whether ths file cache writable. 
	 * 
	 *
	 * @return true, if the file cache writable. 
	 */
	public boolean isFileCacheWritable() {
		String state = Environment.getExternalStorageState();
		// Only fully mounted storage counts as writable.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Read cache file.
	 *
	 * @param fileName the file name to read. 
	 * @return the input stream.
	 */
	public InputStream readCacheFile(String fileName) {
		Assert.argNotNullOrEmpty(fileName, "fileName");
		
		InputStream input;
		try
		{
			// Null when storage is unavailable or the file is absent; the caller closes a returned
			// stream.
			if (isFileCacheReadable())
			{
				File file = new File(getCacheDir(), fileName);
				if (file.exists())
					input = new FileInputStream(file);
				else
					input = null;
			}
			else
				input = null;
		}
		catch(Exception e)
		{
			throw new DataStoreManagerException(e);
		}
		return input;
	}
	
	/**
	 * Write cache file. 
	 *
	 * @param fileName the file name to write. 
	 * @return the output stream.
	 */
	public OutputStream writeCacheFile(String fileName) {
		Assert.argNotNullOrEmpty(fileName, "fileName");
		
		FileOutputStream retval;
		try
		{
			if (isFileCacheWritable())
			{
				File file = new File(getCacheDir(), fileName);
				// false truncates any existing file. Null when storage is not writable; the caller
				// closes the stream.
				retval = new FileOutputStream(file, false);
			}
			else
				retval = null;
		}
		catch(Exception e)
		{
			throw new DataStoreManagerException(e);
		}
		
		return retval;
	}
	
	private Object readValue(String key, boolean text) throws IOException, ClassNotFoundException 
	{
		String fileName = toFileName(key);
		FileInputStream input;
		try
		{
			// A missing file means the key is absent, not an error.
			input = context.openFileInput(fileName);
		}
		catch(FileNotFoundException e)
		{
			return null;
		}
		try
		{
			if (text)
			{
				// The whole file is read into one buffer sized by available().
				byte[] value = new byte[input.available()];
				input.read(value);
				return new String(value, "utf-8");
			}
			else
				return new ObjectInputStream(input).readObject();
		}
		finally
		{
			// Closed on every path, including a failed deserialization.
			input.close();
		}
	}
	
	private void writeValue(String key, Object value, boolean text) throws IOException 
	{
		// A null value deletes the key's file instead of writing.
		String fileName = toFileName(key);
		//delete file if value null.
		if (value == null)
			context.deleteFile(fileName);
		else
		{
			// MODE_PRIVATE replaces the file, so only the latest value is stored.
			FileOutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try
			{
				if (text)
					output.write(value.toString().getBytes("utf-8"));
				else
					new ObjectOutputStream(output).writeObject(value);
			}
			finally
			{
				output.close();
			}
		}
	}
	
	private String toFileName(String key) {
		// For example, key "rates" becomes rates.cps in app-private storage.
		return key + ".cps";
	}
	
	private File getCacheDir()
	{
		// The lock is class-wide, so all instances serialize first-time setup, while cacheDir
		// itself is per instance.
		synchronized (DataStoreManager.class) 
		{
			if (cacheDir == null)
			{
				File sdcardDir = Environment.getExternalStorageDirectory();
				// The path is external storage/Android/data/<package of CurrencyActivity>/cache.
				File dataDir = new File(new File(new File(sdcardDir, "Android"), "data"), CurrencyActivity.class.getPackage().getName());
				cacheDir = new File(dataDir, "cache");
				if (!cacheDir.exists())
				{
					cacheDir.mkdirs();
				}
				
				//prevent file scanner from scanning cache dir.
				File noMedia = new File(cacheDir, ".nomedia");
				// A failure to create the marker file is only logged, and caching still proceeds.
				if(!noMedia.exists()){
					try {
						noMedia.createNewFile();
					} catch (IOException e) {
						Logger.error(DataStoreManager.class, e);
					}
				}
			}
		}
		
		return cacheDir;
	}
}
