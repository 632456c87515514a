package com.jetbrains.rd.ide.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.jupiter.api.Test;

class StringTableTest {
  // The shape of the call sites the Kotlin classes link: (receiver, selector, selector) -> String.
  private static final MethodType STRING_CALL =
      MethodType.methodType(String.class, Object.class, long.class, long.class);

  @Test
  void bootstrapLinksACallSiteOfTheTypeAskedFor() {
    CallSite site = StringTable.bootstrap(MethodHandles.lookup(), "r", STRING_CALL);

    assertEquals(STRING_CALL, site.type());
    assertEquals(STRING_CALL, site.getTarget().type());
  }

  @Test
  void firstCallOfASiteFailsOnATableEntryThatHoldsNoMember() {
    CallSite site = StringTable.bootstrap(MethodHandles.lookup(), "r", STRING_CALL);

    // Selectors 1 and 2 pick slot 8, which the fill left holding an index, not a field.
    RuntimeException error = assertThrows(RuntimeException.class,
        () -> { String ignored = (String) site.dynamicInvoker().invokeExact((Object) "x", 1L, 2L); });
    assertTrue(error.getMessage().startsWith("java.lang.ClassCastException :  null  : "), error.getMessage());
  }
}
