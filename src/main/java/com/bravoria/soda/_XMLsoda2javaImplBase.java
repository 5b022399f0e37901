/*
 * Serves as the CORBA server-side base for the XMLsoda2java interface: each incoming request names
 * an operation, which the static table turns into a switch index. `_invoke` reads that operation's
 * arguments from the request stream, calls the matching abstract method that a subclass supplies,
 * and writes the result into a reply stream that it returns. An operation name the table does not
 * hold fails with BAD_OPERATION before any argument is read.
 */
package com.bravoria.soda;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.dataTypes.xmlResponse;
import com.bravoria.dataTypes.xmlResponseHelper;

import java.util.Hashtable;

//
//	this is the listener Object for client requests
//

public abstract class _XMLsoda2javaImplBase extends org.omg.CORBA.portable.ObjectImpl implements XMLsoda2java, org.omg.CORBA.portable.InvokeHandler
{
    /**
     * Operation names, spelled exactly as clients send them, map to the case numbers in `_invoke`;
     * adding an operation needs both an entry here and a case with the same number.
     */
    private static Hashtable _methods;
    static
    {
	
	_methods = new Hashtable();
		    				_methods.put ("Generate_parametersOnly", new Integer(0));
					    				_methods.put ("Generate_file", new Integer(1));
					    				_methods.put ("hasMoreFiles", new Integer(2));
					    				_methods.put ("getNextFile", new Integer(3));
					    				_methods.put ("cleanUp", new Integer(4));
					    				_methods.put ("artifact_exists", new Integer(5));
					    				_methods.put ("getAncestors", new Integer(6));
					    		}
    /**
     * Repository id of the one interface this object answers for, returned by `_ids`.
     */
    private static String[] __ids = {
	"IDL:com/bravoria/soda/XMLsoda2java:1.0"
    };

    public org.omg.CORBA.portable.OutputStream _invoke (String $method,
    org.omg.CORBA.portable.InputStream in,
    org.omg.CORBA.portable.ResponseHandler $rh)
    {
	org.omg.CORBA.portable.OutputStream out = null;
	java.lang.Integer __method = (java.lang.Integer)_methods.get ($method);
	// An unknown name gives null from the table, so the request is rejected here; the default case
	// covers a number that has a table entry but no case.
	if (__method == null)
	throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

	switch (__method.intValue ())
	{
	//Generate_parametersOnly
	case 0: // com/bravoria/soda/XMLsoda2java/Generate_parametersOnly
	    {
		// Arguments must be read in the exact order and types the client marshalled them; reading
		// them out of order would misparse every later value in the stream.
		java.lang.String request = in.read_string ();
		java.lang.String artifactID = in.read_string ();
		com.bravoria.dataTypes.nv_type[] parmList = com.bravoria.dataTypes.nv_sequenceHelper.read (in);
		boolean xmltimeoutcheck = in.read_boolean ();
		
		String[] _arg_result = null;
		_arg_result = this.Generate_parametersOnly (request, artifactID, parmList, xmltimeoutcheck );
		out = $rh.createReply();
		        // The reply carries this result as a wide-string sequence, while `Generate_file`
		        // below writes a plain string sequence, so the two results differ in encoding.
		        com.bravoria.dataTypes.wstringSequenceHelper.write(out,_arg_result);
		
		break;
	    }

	    
	    
	    //Generate_file
	case 1: // com/bravoria/soda/XMLsoda2java/Generate_file
	    {
		java.lang.String fname = in.read_string ();
		java.lang.String loc = in.read_string ();
		java.lang.String tmpl = in.read_string ();
		com.bravoria.dataTypes.nv_type[] parmList = com.bravoria.dataTypes.nv_sequenceHelper.read (in);
		
		String[] _arg_result = null;
		_arg_result = this.Generate_file (fname, loc, tmpl, parmList);
		out = $rh.createReply();
		        com.bravoria.dataTypes.stringSequenceHelper.write(out,_arg_result);
		
		break;
	    }

	    

	    
	    
	    //hasMoreFiles
	case 2: // com/bravoria/soda/XMLsoda2java/hasMoreFiles
	    {
		java.lang.String fname = in.read_string ();
		
		boolean _arg_result = this.hasMoreFiles(fname);
			
		out = $rh.createReply();
		        out.write_boolean(_arg_result);
		
		break;
	    }

	    
	case 3: // com/bravoria/soda/XMLsoda2java/getNextFile
	    {
		java.lang.String fname = in.read_string ();
		
		xmlResponse _arg_result = this.getNextFile(fname);
			
		out = $rh.createReply();
		        xmlResponseHelper.write(out,_arg_result);
		
		
		break;
	    }

	    
	case 4: // com/bravoria/soda/XMLsoda2java/cleanUp
	    {
		java.lang.String fname = in.read_string ();
		
		this.cleanUp(fname);
			
		// `cleanUp` returns nothing, yet a reply is still created so the caller receives a
		// completed response with an empty body.
		out = $rh.createReply();
		
		break;
	    }

	    
	    
	    //artifact_exists
			case 5: // com/bravoria/soda/XMLsoda2java/artifact_exists
			    {
				java.lang.String about = in.read_string ();
			
				boolean done = this.artifact_exists (about);
				out = $rh.createReply();
					        out.write_boolean(done);
							
								break;
			}

			
			//getAncestors
				    			case 6: // com/bravoria/soda/XMLsoda2java/getAncestors
				    			    {
								    java.lang.String fname = in.read_string ();
								    com.bravoria.dataTypes.nv_type[] parmList = com.bravoria.dataTypes.nv_sequenceHelper.read (in);
								    
								    String _arg_result = null;
								_arg_result = this.getAncestors(fname, parmList);
								out = $rh.createReply();
								        // A null result would be passed straight to
								        // `write_string`, since nothing here checks it.
								        out.write_string(_arg_result);
								break;
				}
				
				default:
				    throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
	}


    // Every case that reaches this point has set `out` through `createReply`, and the only other
    // path throws, so a null return is not possible.
    return out;
}





    public String[] _ids ()
    {
	return __ids;
    }
    
    /**
     * Subclasses implement these operations; `_invoke` calls them with arguments already
     * unmarshalled from the request.
     */
    public abstract String getAncestors(String Fname, nv_type[] parmList);
        public abstract boolean artifact_exists(String about);
	    public abstract void cleanUp(String fname);
	        public abstract xmlResponse getNextFile(String fname);
		public abstract boolean hasMoreFiles(String fname);
			public abstract String[] Generate_file(String fname, String loc, String tmpl, nv_type[] parmList);
			    public abstract String[] Generate_parametersOnly(String request, String artifactID, nv_type[] parmList, boolean xmltimeoutcheck);
			    }
