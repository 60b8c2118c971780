/*
 * Maps source kinds to fixed int codes: UPLOAD 1, ONLINE 3, DOWN 5.
 */
package net.nornevo.reader.model;

/**
 * 资源类型封装
 */
public enum SourceType {
    UPLOAD(1),DOWN(5),ONLINE(3);
    
    private int value = -1;
    
    private SourceType(int value) {
        this.value = value;
    }
    
    /**
     * Any code besides 1, 3 or 5 gives null, so callers must check the result.
     */
    public static SourceType fromValue(int value){
        SourceType result = null;
        switch (value) {
            case 1:
                result = UPLOAD;
                break;
            case 3:
                result = ONLINE;
                break;
            case 5:
                result = DOWN;
            default:
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        // Gives the code, so ONLINE prints as "3"; name() still gives the constant name.
        return String.valueOf(value);
    }

    public int getValue() {
        return value;
    }
    
    
}
