/*
 * Three remote operations keyed by a name; only locate returns a reference.
 */
package com.bravoria.services;

public interface factory extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
  void newInstance(String name);
  org.omg.CORBA.Object locate(String name);
  void remove(String name);
}
