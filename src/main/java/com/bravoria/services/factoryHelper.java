/*
 * Converts factory references to and from CORBA streams and Any values, and narrows generic object
 * references to factory, building a _factoryStub over the remote delegate when the object is not
 * already one.
 */
package com.bravoria.services;

public class factoryHelper {
  // It is useless to have instances of this class
  private factoryHelper() {}

  public static void write(org.omg.CORBA.portable.OutputStream _ostream, com.bravoria.services.factory value) {
    _ostream.write_Object(value);
  }

  public static com.bravoria.services.factory read(org.omg.CORBA.portable.InputStream _istream) {
    return narrow(_istream.read_Object());
  }

  public static com.bravoria.services.factory extract(org.omg.CORBA.Any any) {
    return read(any.create_input_stream());
  }

  public static void insert(org.omg.CORBA.Any any, com.bravoria.services.factory that) {
    org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
    write(out, that);
    // Round trip: the value is written to the Any's own output stream, then read back into the Any
    // together with the factory type code.
    any.read_value(out.create_input_stream(), type());
  }

  private static org.omg.CORBA.TypeCode _tc;

  /**
   * Synchronized so that concurrent first calls build the type code only once.
   */
  synchronized public static org.omg.CORBA.TypeCode type() {
    if (_tc == null) {
      _tc = org.omg.CORBA.ORB.init().create_interface_tc(id(),"factory");
    }
    return _tc;
  }

  public static String id() {
    return "IDL:com/bravoria/services/factory:1.0";
  }

  public static com.bravoria.services.factory narrow(org.omg.CORBA.Object that) throws org.omg.CORBA.BAD_PARAM {
    if (that == null)
      return null;
    else if (that instanceof com.bravoria.services.factory)
      return (com.bravoria.services.factory)that;
    else if (!that._is_a(id()))
      throw new org.omg.CORBA.BAD_PARAM();

    org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl)that)._get_delegate();
    com.bravoria.services._factoryStub stub = new com.bravoria.services._factoryStub(delegate);
    return stub;
  }
}
