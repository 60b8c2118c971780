/*
 * Case options compared by identity; the protected constructor allows subclasses.
 */
package net.a.a.a;

public class CaseType {
    /**
     * 大写
     */
    public static final CaseType UPPERCASE = new CaseType();
    
    /**
     * 小写
     */
    public static final CaseType LOWERCASE = new CaseType();
    
    protected CaseType(){}
}
