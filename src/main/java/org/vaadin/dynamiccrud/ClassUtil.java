/*
 * Reflection helpers that let the CRUD code handle any bean class by property name. getProperties,
 * getPropertyType and isCollectionProperty look only at fields declared directly on the given
 * class. getPropertyValue and setPropertyValue go through JavaBeans introspection and its getter
 * and setter methods. A name therefore works in both groups only when the field name matches the
 * accessor-derived property name.
 */
package org.vaadin.dynamiccrud;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

public class ClassUtil {
	
	/**
	 * Returns the name of every field declared on the class itself, private and static ones
	 * included but inherited ones not. serialVersionUID is the only field left out.
	 */
	static ArrayList<String> getProperties(Class<?> clazz){
  			
		ArrayList<String> propertiesList = new ArrayList<String>();	
		
		Field[] fields = clazz.getDeclaredFields();

			for (Field f : fields) {
				// el campo serialVersionUID se crea automaticamente con finalidad para identificar cada clase mediante un numero de serie.
		   		 if(!f.getName().equals("serialVersionUID")){ 
	   					propertiesList.add(f.getName());
	   			}
			}						
		return propertiesList;
	}
	/**
	 * Reads a property through its bean getter. Returns null when no descriptor has that name,
	 * when the property has no read method, or when introspection or the call throws, because the
	 * exception is discarded.
	 */
	@SuppressWarnings( "unchecked" )
    
    static Object getPropertyValue(Object obj ,String property){			
    Object value = null;
		try {
			BeanInfo binfo = Introspector.getBeanInfo(obj.getClass());
			PropertyDescriptor[] properties = binfo.getPropertyDescriptors();
			if (properties != null) {
				for (int p=0; p<properties.length; p++) {
					if (properties[p].getName().equals(property)) {					
						Method readMethod = properties[p].getReadMethod();
						if (readMethod != null){
							value = readMethod.invoke(obj);
						}
						// The search stops at the first descriptor with that name, whether or not
						// it has a getter.
						break;
					}
				}
			}
	} catch (Exception e) {	}
	return value;
	}
/**
 * Writes through the bean setter. A missing or read-only property is skipped without error. A
 * failure in introspection or in the setter call, including a value of the wrong type, is rethrown
 * as a RuntimeException.
 */
@SuppressWarnings( "unchecked" )
static void setPropertyValue(Object obj, String property, Object value){
   		try {
    		BeanInfo binfo = Introspector.getBeanInfo(obj.getClass());
    		PropertyDescriptor[] properties = binfo.getPropertyDescriptors();
    		if (properties != null) {
    			for (int p=0; p<properties.length; p++) {
    				if(properties[p].getName().equals(property)){
    	  				Method writeMethod = properties[p].getWriteMethod();
					    if(writeMethod != null){
	    					writeMethod.invoke(obj, value);																					
	    				}
    					break;
    				}
    			}
    		}
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    } 
  /**
   * For a parameterized field this returns the first type argument, so List<Address> gives Address
   * and Map<String, Long> gives String. Otherwise it returns the raw field type. Returns null when
   * the class itself declares no field of that name.
   */
  static Class<?> getPropertyType(Class<?> clazz, String propertyName){
    	
    	Class<?> type = null;
    	Field[] fields = clazz.getDeclaredFields();
    	
    	for (Field f : fields) {
    	  
    		if(f.getName().equals(propertyName)){
    			
    			if(f.getType()!=f.getGenericType()){
    				
    				ParameterizedType genericType = (ParameterizedType) f.getGenericType();
    				type = (Class<?>) genericType.getActualTypeArguments()[0];				
    			}
    			else{
    				
    				type = f.getType();								
    				
    			}
    			break;
    		}
		 }  
    	
    	return type;
    }
    /**
     * True for any declared field whose generic type is parameterized, such as List<Item> or
     * Set<String>. A raw List, an array or a missing field gives false.
     */
    static boolean isCollectionProperty(Class<?> clazz, String propertyName){
    	
    	Field[] fields = clazz.getDeclaredFields();
    	
    	for (Field f : fields) {
	    		
    		if(f.getName().equals(propertyName)){
    			
    			if(f.getType()!=f.getGenericType()){
    				
    				return true;
    			}
    			break;
    		}
		 }      				    	
    	return false;
     }
}
