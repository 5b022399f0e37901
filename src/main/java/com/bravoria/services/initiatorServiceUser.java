package com.bravoria.services;

/**
 * Looks up the server's values in the naming service at a location (host:port).
 */
public class initiatorServiceUser extends namingandDirectoryServiceUser
{
	public initiatorServiceUser(String location){
		super(location);
	}
}
