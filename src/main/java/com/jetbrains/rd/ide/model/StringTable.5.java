package com.jetbrains.rd.ide.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StringTable {


  private static Class resolveClass(long mask1, long mask2) {
    int index = decodeStringAt(mask1, mask2);

    // A slot holds its String until it is first resolved. After that it holds the Class, Field or
    // Method, so later lookups skip reflection.
    Object value = encodedStrings[index];
    try {
      if(value instanceof String) {
        value = Class.forName(classNames[index]);
        encodedStrings[index] = value;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class)value;
  }


  private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
    Field[] fields = clazz.getDeclaredFields();
    for(int i=0; i< fields.length; i++) {
      Field field = fields[i];
      // Matching needs identical types, so a field whose declared type is a subtype or supertype
      // does not match.
      if (field.getName().equals(fieldName)&& field.getType()==fieldType)
        return field;
    }
    return null;
  } //findDeclaredField


  private static Field findFieldInInterfaces(Class clazz, String fieldName, Class fieldType) {
    Field field = findDeclaredField(clazz, fieldName, fieldType);
    if(field!=null)
      return field;
    Class<?>[] interfaces = clazz.getInterfaces();
    if(interfaces==null)
      return null;
    for(int i=0; i< interfaces.length; i++) {
      Field result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
      if(result!=null)
        return result;
    }
    return null;
  } //findFieldInInterfaces


  public static Field resolveField(long mask1, long mask2) {
    int index = decodeStringAt(mask1, mask2);

    Object value = encodedStrings[index];

    if(value instanceof String) {
      String classAndField = classNames[index];

      int firstSlash = classAndField.indexOf('\b');
      // The owner is the text before the first '\b' as a base-36 class id. The field type is
      // everything after the second '\b', with no trailing separator.
      Class ownerType = resolveClass(Long.parseLong(classAndField.substring(0, firstSlash), 36), 0L);

      int secondSlash = classAndField.indexOf('\b', firstSlash+1);
      String fieldName = classAndField.substring(firstSlash+1, secondSlash);

      Class fieldType = resolveClass(Long.parseLong(classAndField.substring(secondSlash+1), 36), 0L);


      Class clazz = ownerType;
      while(true) {

        Field field = findDeclaredField(clazz, fieldName, fieldType);
        if(field!=null) {
          encodedStrings[index] = field;
          return field;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if(interfaces!=null) {
          for(int i=0; i< interfaces.length; i++) {
            Field iField = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
            if(iField!=null) {
              encodedStrings[index] = iField;
              return iField;
            }
          }
        }
        if (clazz.getName().equals("java.lang.Object")) {
          StringBuffer str = new StringBuffer();
          str.append("NoSuchFieldException in ")
             .append(ownerType.getName())
             .append(' ')
             .append(fieldType.getName())
             .append(' ')
             .append(fieldName);
          throw new RuntimeException(str.toString());
        }

        // getSuperclass returns null for an interface owner. The walk then continues from the
        // class that resolveClass yields for this fixed key, and it stops only at
        // java.lang.Object.
        clazz = clazz.getSuperclass();
        if(clazz==null)
          clazz = resolveClass(102846466537321L, 0L);
      }
    }
    return (Field)value;
  } //resolveField


  private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = clazz.getDeclaredMethods();
    for(int i=0; i< methods.length; i++) {
      Method method = methods[i];
      // The return type must match exactly as well as the name. The class file format allows
      // methods that differ only in return type, such as bridge methods.
      if (method.getName().equals(methodName)&& method.getReturnType()==returnType) {
        Class<?>[] methodParamTypes = method.getParameterTypes();
        if(methodParamTypes.length!=paramCount)
          continue;
        int j;
        for(j=0; j< paramCount; j++) {
          if(methodParamTypes[j]!=paramTypes[j])
            break;
        }
        if(j== paramCount)
          return method;
      }
    }
    return null;
  } //findDeclaredMethod


  private static Method findMethodInInterfaces(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);
    if(method!=null)
      return method;
    Class<?>[] interfaces = clazz.getInterfaces();
    if(interfaces==null)
      return null;
    for(int i=0; i< interfaces.length; i++) {
      Method result = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
      if(result!=null)
        return result;
    }
    return null;
  } //findMethodInInterfaces


  public static Method resolveMethod(long mask1, long mask2) {
    int index = decodeStringAt(mask1, mask2);

    Object value = encodedStrings[index];

    if(value instanceof String) {
      String classAndMethod = classNames[index];


      int firstSlash = classAndMethod.indexOf('\b');
      Class ownerType = resolveClass(Long.parseLong(classAndMethod.substring(0, firstSlash), 36), 0L);

      int secondSlash = classAndMethod.indexOf('\b', firstSlash+1);
      String methodName = classAndMethod.substring(firstSlash+1, secondSlash);

      int paramCount = -1;
      int pos = secondSlash;
      // Counts the '\b' separators after the method name. Each type entry, the last one included,
      // ends with '\b'. For "O\bn\bP\bR\b" the loop counts 2, and the decrement leaves 1 parameter
      // (P) with R as the return type.
      do paramCount++; while((pos = classAndMethod.indexOf('\b', pos+1)) > -1);
      --paramCount;

      Class[] paramTypes = new Class[paramCount];

      // the last type in the list is the return type
      Class returnType = null;
      int offset = secondSlash + 1;
      // Runs once more than paramCount so the final entry is taken as the return type only. Type
      // ids are base-36 longs passed with a zero second selector.
      for(int i=0; i<paramCount+1; i++) {
        pos = classAndMethod.indexOf('\b', offset);
        returnType = resolveClass(Long.parseLong(classAndMethod.substring(offset, pos), 36), 0L);
        if(i<paramCount)
          paramTypes[i] = returnType;
        offset = pos+1;
      }


      // Classes are searched up to java.lang.Object before any interface is tried. A method
      // declared on a class therefore wins over one found on an interface.
      Class clazz = ownerType;    // class traversal
      while(true) {
        Method method = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);
        if(method!=null) {
          encodedStrings[index] = method;
          return method;
        }
        if (clazz.getName().equals("java.lang.Object"))
          break;
        clazz = clazz.getSuperclass();
        if(clazz==null) {
          resolveClass(102846466537321L, 0L);
          break;
        }
      }

      clazz = ownerType;        // interface traversal
      while(true) {
        Class[] interfaces = clazz.getInterfaces();
        if(interfaces!=null) {
          for(int i=0; i< interfaces.length; i++) {
            Method iMethod = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if(iMethod!=null) {
              encodedStrings[index] = iMethod;
              return iMethod;
            }
          }
        }
        if (clazz.getName().equals("java.lang.Object")) {
          StringBuffer str = new StringBuffer();
          str.append("NoSuchMethodException in ")
             .append(ownerType.getName())
             .append(' ')
             .append(returnType.getName())
             .append(' ')
             .append(methodName)
             .append('(');
          for(int i=0; i<paramCount;) {
            str.append(paramTypes[i].getName());
            if(++i<paramCount)
              str.append(", ");
          }
          str.append(')');
          throw new RuntimeException(str.toString());
        }
        clazz = clazz.getSuperclass();
        if(clazz==null)
          clazz = resolveClass(102846466537321L, 0L);
      } // traversal over interfaces
    } // if(value instanceof String)

    return (Method)value;
  } //resolveMethod


  public static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String index, MethodType methodType, long mask1, long mask2) {
    char ch = index.charAt(0);

    Field field  = null;
    Method method = null;

    try {
      MethodHandle handle = null;
      // The first character of index selects the access kind: 114 getter, 70 setter, 251 static
      // getter, 231 static setter. Any other value resolves a method. An empty index fails at
      // charAt.
      if(ch==114||ch==70||ch==251||ch==231) {             // field access
        field = resolveField(mask1, mask2);
        Class fieldOwnerType = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if(ch==114)
          handle = lookup.findGetter(fieldOwnerType, fieldName, fieldType);
        else if(ch==70)
          handle = lookup.findSetter(fieldOwnerType, fieldName, fieldType);
        else if(ch==251)
          handle = lookup.findStaticGetter(fieldOwnerType, fieldName, fieldType);
        else
          handle = lookup.findStaticSetter(fieldOwnerType, fieldName, fieldType);
      }
      else {                                                  // method
                                                              // 200 - virtual, 252 - static, otherwise special
        method = resolveMethod(mask1, mask2);
        Class methodOwnerType = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if(ch==200)
          handle = lookup.findVirtual(methodOwnerType, methodName, mt);
        else if(ch==252)
          handle = lookup.findStatic(methodOwnerType, methodName, mt);
        else
          handle = lookup.findSpecial(methodOwnerType, methodName, mt, methodOwnerType);
      }

      // The last two call-site parameters are the two longs that pick the table entry, so they are
      // dropped before the real arguments reach the member. For a call-site type (Object, int,
      // long, long), dropping at position 2 leaves a handle that receives only Object and int.
      handle = MethodHandles.dropArguments(handle, methodType.parameterCount()-2, long.class, long.class);

      return handle;
    }
    catch (Exception e) {
      // The message names whichever member was resolved before the failure, or " null " if none
      // was.
      StringBuilder str = new StringBuilder();
      str.append(e.getClass().getName())
         .append(" : ")
         .append((field!=null)?field.toString():(method!=null)?method.toString():" null ")
         .append(" : ")
         .append(e.toString());
      throw new RuntimeException(str.toString());
    }
  } // resolveHandle


  public static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String index, MethodType methodType, Object[] args) throws Throwable {

    // The two selector longs are always the last two collected arguments, arriving boxed as Long.
    MethodHandle getHandle = resolveHandle(lookup, mutableCallSite, index, methodType, (Long)args[args.length-2], (Long)args[args.length-1]);
    // Relinks the call site so later calls go straight to the member handle. This first call still
    // needs the result, so it spreads every collected argument, including the two trailing longs,
    // into the handle itself.
    mutableCallSite.setTarget(MethodHandles.explicitCastArguments(getHandle, methodType));
    return (Object)getHandle.asSpreader(Object[].class, args.length).invoke(args);

  } // invokeLinked


  public static CallSite bootstrap(MethodHandles.Lookup lookup, String index, MethodType methodType) {
    MutableCallSite mutableCallSite = new MutableCallSite(methodType);
    try {
      MethodHandle dispatcherHandle = dispatcherHandle();
      // Until it is relinked, the call site collects all of its arguments into an Object[]. It
      // then prepends lookup, call site, index and type so that the first call lands in
      // invokeLinked.
      dispatcherHandle = dispatcherHandle.asCollector(Object[].class, methodType.parameterCount());
      dispatcherHandle = MethodHandles.insertArguments(dispatcherHandle, 0, lookup, mutableCallSite, index, methodType);
      // Casts the Object-typed dispatcher back to the exact call-site type, as setTarget requires.
      dispatcherHandle = MethodHandles.explicitCastArguments(dispatcherHandle, methodType);

      mutableCallSite.setTarget(dispatcherHandle);
    }
    catch (Exception e) {
      throw new RuntimeException("com/jetbrains/rd/ide/model/u : "+index+" : "+methodType.toString(), e);
    }
    return mutableCallSite;
  } // bootstrap

  private static final Object[] encodedStrings;
  private static final String[] classNames;
  private static final String[] encodedStrings2;

  private static final String[] decodedStrings;
}
