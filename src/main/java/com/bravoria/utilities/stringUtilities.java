package com.bravoria.utilities;

import com.bravoria.dataTypes.nv_type;

/**
 * String helpers.
 */
public class stringUtilities
{
	/**
	 * Replaces each start + name + end in the template with the value of that name.
	 */
	public static String fillTemplate(String template,nv_type[] values,String start,String end){
		for(int scan0 = 0;scan0 < values.length;scan0++){
			template = template.replace(start + values[scan0].name + end,values[scan0].value);
		}
		return template;
	}
}
