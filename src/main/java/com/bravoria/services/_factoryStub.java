/*
 * Client-side proxy for the factory interface: each operation builds a dynamic invocation request
 * named after the operation, adds the name as a string in-argument and invokes it, blocking until
 * the reply comes back.
 */
package com.bravoria.services;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;

public class _factoryStub extends ObjectImpl implements com.bravoria.services.factory {
  // Constructor
  public _factoryStub(org.omg.CORBA.portable.Delegate _delegate) {
    super();
    _set_delegate(_delegate);
  }

  private static final String _type_ids[] = {
    "IDL:com/bravoria/services/factory:1.0"
  };

  /**
   * Returns a copy so callers cannot alter the shared ID array.
   */
  public String[] _ids() { return _type_ids.clone(); }

  public void newInstance(String name) {
    org.omg.CORBA.Request _request = _request("newInstance");
    org.omg.CORBA.Any _name = _request.add_in_arg();
    _name.insert_string(name);
    _request.invoke();
  }

  public org.omg.CORBA.Object locate(String name) {
    org.omg.CORBA.Request _request = _request("locate");
    // Only locate declares a result, an object reference, which is extracted from the request once
    // invoke returns.
    _request.set_return_type(ORB.init().get_primitive_tc(TCKind.tk_objref));
    org.omg.CORBA.Any _name = _request.add_in_arg();
    _name.insert_string(name);
    _request.invoke();
    org.omg.CORBA.Object _object = _request.return_value().extract_Object();
    return _object;
  }

  public void remove(String name) {
    org.omg.CORBA.Request _request = _request("remove");
    org.omg.CORBA.Any _name = _request.add_in_arg();
    _name.insert_string(name);
    _request.invoke();
  }
}
