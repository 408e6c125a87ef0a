/*
 * Reads named values from a key tree under a system or a user root through private methods of the
 * Preferences implementation class, reached by reflection. The static block looks these methods up
 * once, first with int handle signatures. If any of those lookups throws, it tries a second set
 * with long handles and sets useLongHandles only when that whole set is found. readRegistryValue
 * picks the Preferences root from a root code and calls readPreferenceValue. That method opens the
 * key, reads the value and closes the key, and when no bytes come back it falls back to
 * queryRegistryValue, which runs an external command and parses its output.
 */
package app.text;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class RegistryAccess
{
	static public Preferences userPrefs=Preferences.userRoot();
	static public Preferences systemPrefs=Preferences.systemRoot();
	/**
	 * The methods are looked up on the runtime class of the user root; getDeclaredMethod only
	 * finds methods declared on that exact class.
	 */
	static public Class<? extends Preferences> prefsClass=userPrefs.getClass();
	static public Method openKey=null;
	static public Method openKeyLong=null;
	static public Method closeKey=null;
	static public Method closeKeyLong=null;
	static public Method getValue=null;
	static public Method getValueLong=null;
	static public Method openNode=null;
	static public Method enumKeysLong=null;
	static public Method flushKey=null;
	static public Method flushKeyLong=null;
	static public Method enumKeys=null;
	static public Method enumValuesLong=null;
	static public Method deleteValue=null;
	static public Method deleteValueLong=null;
	static public Method putValue=null;
	static public Method putValueLong=null;
	static public Method enumValues=null;
	static public Method enumValuesDirect=null;
	static public Method deleteKey=null;
	static public Method deleteKeyLong=null;
	static public boolean useLongHandles=false;

	static
	{
		try
		{
			Class[] paramTypesState=new Class[]
				{
					int.class,
					byte[].class,
					int.class
				};
			// A missing method throws NoSuchMethodException, which abandons the rest of the int
			// set and moves to the long set in the catch below.
			openKey=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(0,17,109),paramTypesState);

			if(openKey!=null)
			{
				openKey.setAccessible(true);
			}

			closeKey=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(17,18,0x30),int.class);
			if(closeKey!=null)
			{
				closeKey.setAccessible(true);
			}

			getValue=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(35,22,21),int.class,byte[].class);
			if(getValue!=null)
			{
				getValue.setAccessible(true);
			}

			openNode=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(57,19,91),int.class,int.class,int.class);
			if(openNode!=null)
			{
				openNode.setAccessible(true);
			}

			flushKey=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(76,23,68),int.class);
			if(flushKey!=null)
			{
				flushKey.setAccessible(true);
			}

			enumKeys=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(99,19,95),int.class,int.class,int.class);
			if(enumKeys!=null)
			{
				enumKeys.setAccessible(true);
			}

			deleteValue=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(118,21,83),int.class,byte[].class);
			if(deleteValue!=null)
			{
				deleteValue.setAccessible(true);
			}

			putValue=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(139,20,0x6d),int.class,byte[].class,byte[].class);
			if(putValue!=null)
			{
				putValue.setAccessible(true);
			}

			deleteKey=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(159,21,0x27),int.class,byte[].class);
			if(deleteKey!=null)
			{
				deleteKey.setAccessible(true);
			}

			enumValues=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(180,19,0x34),int.class,byte[].class);
			if(enumValues!=null)
			{
				enumValues.setAccessible(true);
			}
		}
		catch(Exception exception)
		{
			try
			{
				Class[] paramTypesState=new Class[]
					{
						long.class,
						byte[].class,
						int.class
					};
				openKeyLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(199,17,40),paramTypesState);
				if(openKeyLong!=null)
				{
					openKeyLong.setAccessible(true);
				}

				closeKeyLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(216,18,119),long.class);
				if(closeKeyLong!=null)
				{
					closeKeyLong.setAccessible(true);
				}

				getValueLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(234,22,33),long.class,byte[].class);
				if(getValueLong!=null)
				{
					getValueLong.setAccessible(true);
				}

				enumKeysLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(256,19,12),long.class,int.class,int.class);
				if(enumKeysLong!=null)
				{
					enumKeysLong.setAccessible(true);
				}

				flushKeyLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(275,23,108),long.class);
				if(flushKeyLong!=null)
				{
					flushKeyLong.setAccessible(true);
				}

				enumValuesLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(298,19,0x5a),long.class,int.class,int.class);
				if(enumValuesLong!=null)
				{
					enumValuesLong.setAccessible(true);
				}

				deleteValueLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(317,21,0x7c),long.class,byte[].class);
				if(deleteValueLong!=null)
				{
					deleteValueLong.setAccessible(true);
				}

				putValueLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(338,20,0x77),long.class,byte[].class,byte[].class);
				if(putValueLong!=null)
				{
					putValueLong.setAccessible(true);
				}

				deleteKeyLong=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(358,21,0x56),long.class,byte[].class);
				if(deleteKeyLong!=null)
				{
					deleteKeyLong.setAccessible(true);
				}

				enumValuesDirect=prefsClass.getDeclaredMethod(ErrorStrings.formatTripleAlt(379,19,0x71),long.class,byte[].class);
				if(enumValuesDirect!=null)
				{
					enumValuesDirect.setAccessible(true);
				}

				// This line runs only when every long lookup succeeded. If any lookup fails, the
				// empty catch leaves useLongHandles false.
				useLongHandles=true;
			}
			catch(Exception exception2)
			{
			}
		}
	}

	static public String readRegistryValue(int rootKey,String keyPath,String valueName)
	{
		Preferences currPrefs;
		// Only 0x80000002 (system root) and 0x80000001 (user root) are accepted. Any other code
		// throws a CryptoException with the code appended.
		if(rootKey==0x80000002)
		{
			currPrefs=systemPrefs;
		}
		else
		{
			if(rootKey==0x80000001)
			{
				currPrefs=userPrefs;
			}
			else
			{
				throw new CryptoException(0,ErrorStrings.formatTripleAlt(398,33,44)+rootKey+")");
			}
		}

		return readPreferenceValue(currPrefs,rootKey,keyPath,valueName);
	}

	static final public String queryRegistryValue(int rootKey,String keyPath,String valueName)
	{
		if(rootKey==0x80000001)
		{
			// A prefix is chosen by root code; for any other code, keyPath is used unchanged.
			keyPath=ErrorStrings.formatTripleAlt(1252,18,37)+keyPath;
		}

		if(rootKey==0x80000002)
		{
			keyPath=ErrorStrings.formatTripleAlt(1270,19,33)+keyPath;
		}

		String result;
		try
		{
			result=ErrorStrings.formatTripleAlt(1289,10,44)+"\""+ keyPath + ErrorStrings.formatTripleAlt(1299,5,78)+valueName;
			// Standard output is drained on its own thread while waitFor blocks. join then ensures
			// all output is in collector.output before it is read. Any failure here returns null.
			Process process=Runtime.getRuntime().exec(result);
			StreamCollector collector=new StreamCollector(process.getInputStream());
			collector.start();
			process.waitFor();
			collector.join();
			result=collector.output.toString();
		}
		catch(Exception exception)
		{
			return null;
		}

		try
		{
			String token=ErrorStrings.formatTripleAlt(1304,4,64);
			int tokenStart=result.indexOf(token);
			// An index of 0 counts as not found, as does -1; both return an empty string, as does
			// a missing space after the token.
			if(tokenStart<=0)
			{
				return "";
			}

			int tokenEnd=result.indexOf(" ",tokenStart);
			if(tokenEnd<=0)
			{
				return "";
			}

			// The token runs from its match to the next space; the trimmed text after that space
			// becomes the value.
			token=result.substring(tokenStart,tokenEnd).trim();
			valueName=result.substring(tokenEnd).trim();
			if(token.equals(ErrorStrings.formatTripleAlt(1308,9,0x6b)))
			{
				if(valueName.startsWith("0x") || valueName.startsWith("0X"))
				{
					// For that token kind, a 0x-prefixed value becomes decimal text; for example
					// "0x1F" becomes "31".
					valueName=""+ByteUtil.parseHexInt(valueName.substring(2));
				}
			}

			return valueName;
		}
		catch(Exception exception)
		{
			// Parse errors return a single space, unlike the empty string for a missing token and
			// null for a failed command.
			return " ";
		}
	}

	static public String readPreferenceValue(Preferences prefs,int rootKey,String keyPath,String valueName)
	{
		if(useLongHandles==false)
		{
			try
			{
				// Element 0 of the result is passed on as the handle to getValue and closeKey.
				// Element 1 must be 0 for the read to happen; otherwise null is returned.
				int[] handleResult=(int[])openKey.invoke(prefs,new Integer(rootKey),toCString(keyPath),new Integer(131097));
				if(handleResult[1]==0)
				{
					byte[] valueBytes=(byte[])getValue.invoke(prefs,new Integer(handleResult[0]),toCString(valueName));
					closeKey.invoke(prefs,new Integer(handleResult[0]));
					// The bytes are decoded with the platform charset, and trim also strips a
					// trailing zero byte. Null bytes fall back to the command route.
					return valueBytes!=null ? new String(valueBytes).trim() : queryRegistryValue(rootKey,keyPath,valueName);
				}

				return null;
			}
			catch(Exception exception)
			{
				// Reflection failures, including a method left null by the static block, are
				// rethrown as CryptoException with the cause's message.
				throw new CryptoException(0,ErrorStrings.formatTripleAlt(986,23,0x69)+exception.getMessage()+")");
			}
		}

		try
		{
			// This follows the same open, read and close sequence with long handles. rootKey is
			// sign-extended, so 0x80000002, a negative int, becomes a negative long.
			long[] handleResultLong=(long[])openKeyLong.invoke(prefs,new Long(rootKey),toCString(keyPath),new Integer(131097));
			if(handleResultLong[1]==0L)
			{
				byte[] valueBytes=(byte[])getValueLong.invoke(prefs,new Long(handleResultLong[0]),toCString(valueName));
				closeKeyLong.invoke(prefs,new Long(handleResultLong[0]));
				return valueBytes!=null ? new String(valueBytes).trim() : queryRegistryValue(rootKey,keyPath,valueName);
			}

			return null;
		}
		catch(Exception exception)
		{
			throw new CryptoException(0,ErrorStrings.formatTripleAlt(1009,23,0x72)+exception.getMessage()+")");
		}
	}

	static public byte[] toCString(String text)
	{
		// Builds a zero-terminated array with one byte per char, keeping each char's low 8 bits.
		// For example, "ab" becomes {97, 98, 0}.
		byte[] array=new byte[text.length()+1];

		for(int i=0;i<text.length();i++)
		{
			char character=text.charAt(i);
			array[i]=(byte)character;
		}

		array[text.length()]=(byte)0;
		return array;
	}

	/**
	 * Copies bytes from the stream into output until end of stream, one char per byte, so
	 * multi-byte text is not decoded. A read error ends the loop silently and keeps what was
	 * already read.
	 */
	static public class StreamCollector extends Thread
	{
		public InputStream input;
		public StringWriter output=new StringWriter();

		public StreamCollector(InputStream input)
		{
			this.input=input;
		}

		@Override
		public void run()
		{
			try
			{
				while(true)
				{
					int byteValue=input.read();
					if(byteValue==-1)
					{
						break;
					}

					output.write(byteValue);
				}
			}
			catch(Exception exception)
			{
			}
		}
	}
}
