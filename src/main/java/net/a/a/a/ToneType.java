/*
 * Tone options compared by identity; PinyinConverter-style code removes digits when tones are
 * dropped.
 */
package net.a.a.a;

public class ToneType {
    
    /**
     * 带声调数字, 如:zhong1
     */
    public final static ToneType WITH_TONE = new ToneType();
    
    /**
     * 不带声调, 如:zhong
     */
    public final static ToneType WITHOUT_TONE = new ToneType();

    protected ToneType(){}
}
