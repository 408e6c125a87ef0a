/*
 * Creates an object from a class name and answers each provider lookup by reflectively calling a
 * method on it. The method name comes from StringTable and the argument is the requested name, and
 * the result is cast to the expected type. Every failure becomes a CryptoException. getDigestById
 * falls back to getDigest.
 */
package app.text;

public class ReflectiveLoader extends CryptoProvider
{
  public Object instance;
  public String className;

  public ReflectiveLoader(String className)
    throws ClassNotFoundException, IllegalAccessException,
    InstantiationException
  {
    this.instance = null;

    this.className = "";
    // newInstance needs an accessible no-argument constructor. className is set only after it
    // succeeds.
    Class<?> cls = Class.forName(className);
    this.instance = cls.newInstance();
    this.className = className;
  }

  public static Object invokeWithArg(Object target, String method_name,
                                        String argument,
                                        String log_label)
  {
    try
    {
      Object result = null;
      try
      {
        result =
            invokeMethod(target, method_name, new Object[] { argument });
      }
      catch (Exception e)
      {
        // The message carries the label, the quoted argument and the cause's message.
        throw new CryptoException(StringTable.lookup(3213, 29, 101) + log_label + " \"" +
                                  argument + StringTable.lookup(3242, 3, 24) +
                                  CryptoException.messageOf(e));
      }
      return result;
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }

  public static Object invokeMethod(Object target, String method_name,
                                       Object[] arguments)
    throws CryptoException
  {
    Object result = null;
    try
    {
      Class<?> type = target.getClass();
      // Parameter types are the arguments' runtime classes, so getMethod finds only a public
      // method declared with exactly those types. For a String argument, that means String, not
      // Object.
      Class<?>[] paramTypes = new Class[0];
      if (arguments != null)
      {
        paramTypes = new Class[arguments.length];
        for (int i = 0; i < arguments.length; ++i)
          paramTypes[i] = arguments[i].getClass();
      }
      result = type.getMethod(method_name, paramTypes).invoke(target, arguments);
    }
    catch (Exception e)
    {
      // Covers a null target or argument element too. The message is built from method_name alone,
      // and the caught exception is not attached.
      throw new CryptoException(StringBuilderFactory.appendCode(3188, 25, 117, StringBuilderFactory.appendCodeAndSuffix(3165, 23, 56, new StringBuilder(),method_name)));
    }
    return result;
  }

  @Override
  public Digest getDigest(String name)
  {
    // Returns null as is. A result of another type throws ClassCastException.
    Digest digest = (Digest)invokeWithArg(this.instance, StringTable.lookup(3415, 16, 107), name, StringTable.lookup(3431, 14, 27));
    return digest;
  }

  @Override
  public CipherFactory getCipher(String name)
  {
    CipherFactory cipher = (CipherFactory)invokeWithArg(this.instance, StringTable.lookup(3567, 21, 29), name, StringTable.lookup(3588, 19, 78));
    return cipher;
  }

  @Override
  public Digest getDigestById(String name)
  {
    try
    {
      // never taken; lets the catch below accept the exception that invokeWithArg throws undeclared
      if (false)
      {
        throw (CryptoException) null;
      }
      // Only CryptoException reaches the fallback; a ClassCastException from this cast still
      // propagates.
      Digest digest = (Digest)invokeWithArg(this.instance, StringTable.lookup(3445, 16, 96), name, StringTable.lookup(3461, 18, 28));
      return digest;
    }
    catch (CryptoException e)
    {
      // fall back to the plain digest lookup
      return getDigest(name);
    }

  }

  @Override
  public ByteSink getKeyFactory(String name)
  {
    ByteSink keyFactory = (ByteSink)invokeWithArg(this.instance,
                               StringTable.lookup(3520, 24, 121), name,
                               StringTable.lookup(3544, 23, 34));
    return keyFactory;
  }

  @Override
  public CipherEngine2 getSigner(String name)
  {
    CipherEngine2 signer = (CipherEngine2)invokeWithArg(this.instance,
                                        StringTable.lookup(3479, 21, 104),
                                        name, StringTable.lookup(3500, 20, 17));
    return signer;
  }

  @Override
  public String getName()
  {
    return this.className;
  }

  @Override
  public Delegate getParameters(String name)
  {
    Delegate parameters = (Delegate)invokeWithArg(this.instance, StringTable.lookup(3374, 22, 53), name, StringTable.lookup(3396, 19, 32));
    return parameters;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)throws T
  {
    throw (T)throwable;
  }
}
