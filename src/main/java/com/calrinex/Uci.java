/*
 * Holds a contact identifier as a prefixed hash string: a protocol prefix such as "twitter:" in
 * clear text, followed by Hash.encode of the same prefix joined to the raw value. Static factories
 * build it from a device seed, email, phone, Facebook or Twitter id, and return null on empty
 * input. Equality and hashCode depend only on that string, so equal inputs of the same kind give
 * equal map keys, and the is* methods read the kind from the prefix.
 */
package com.calrinex;

import com.calrinex.security.Hash;

class Uci{
    /**
     * Always non-null and non-empty, because the constructor enforces it.
     */
    private final String hashed;
    public static final String PROTOCOL_DUMMY = "dummy:";
    public static final String PROTOCOL_DEVICE = "device:";
    public static final String PROTOCOL_EMAIL = "email:";
    public static final String PROTOCOL_PHONE = "phone:";
    public static final String PROTOCOL_FACEBOOK = "facebook:";
    public static final String PROTOCOL_TWITTER = "twitter:";

    /**
     * Rejects null or empty strings; the factories below pass in already prefixed hashes.
     */
    Uci(String hashed){
        if ( hashed==null || hashed.length()<1){
            throw new IllegalArgumentException();
        }
        this.hashed=hashed;
    }

    @Override
    public boolean equals(Object o) {
        if(o==null || !(o instanceof Uci)){
            return false;
        }
        Uci r= (Uci) o;
        return hashed.equals(r.hashed);
    }
    @Override
    public int hashCode() {
        return this.hashed.hashCode();
    }
    @Override
    public final String toString() {
        return hashed;
    }

    /**
     * Using the protocol prefix as salt means the same raw value gives different hashes under
     * different kinds.
     */
    private static String enhash(String salt,String raw){
        return Hash.encode(salt+raw);
    }

    /**
     * Strips hyphens and replaces a leading 0 with "+81" when there is no "+"; "090-1234-5678"
     * becomes "+819012345678". Input starting with "+" only loses hyphens, null gives null, and
     * other characters such as spaces remain.
     */
    public static String regularizePhone(String phone) {
        String eliminatedH=null;
        if(phone==null){
        }else{
            eliminatedH = phone.replaceAll("-", "");
            if(!eliminatedH.startsWith("+")){
                if(eliminatedH.startsWith("0")){
                    eliminatedH = "+81"+eliminatedH.substring(1);
                }
            }
        }
        return eliminatedH;
    }

    public static String enhashDevice(String seed) {
        if(seed==null || seed.length()==0){
            return null;
        }
        // The seed "abc" gives "device:" followed by Hash.encode("device:abc").
        return PROTOCOL_DEVICE+enhash(PROTOCOL_DEVICE, seed);
    }

    public static String enhashEmail(String email) {
        if(email==null || email.length()==0){
            return null;
        }
        return PROTOCOL_EMAIL+ enhash(PROTOCOL_EMAIL,email);
    }
    
    public static String enhashPhone(String phone) {
        if(phone==null || phone.length()==0){
            return null;
        }
        String hash;
        // Normalizing first makes "090-1234-5678" and "+819012345678" produce the same hash.
        String  n = regularizePhone(phone);
        if(n==null){
            hash=null;
        }else{
            hash= PROTOCOL_PHONE+enhash(PROTOCOL_PHONE,n);
        }
        return hash;
    }

    public static String enhashFacebook(String id) {
        if(id==null || id.length()==0){
            return null;
        }
        return PROTOCOL_FACEBOOK+ enhash(PROTOCOL_FACEBOOK, id);
    }

    public static String enhashTwitter(String id) {
        if(id==null || id.length()==0){
            return null;
        }
        return PROTOCOL_TWITTER+ enhash(PROTOCOL_TWITTER, id);
    }

    public static final Uci facebook(String id){
        // The assert only runs when assertions are enabled; otherwise a null or empty id just
        // yields null.
        assert id!=null;
        Uci ret=null;
        if(id!=null && id.length()>=1){
            String hashed=enhashFacebook(id);
            if(hashed==null){
                assert false;
            }else{
                ret = new Uci(hashed);
            }
        }
        return ret;
    }

    public static final Uci phone(String nativePhone){
        assert nativePhone!=null;
        Uci ret=null;
        if(nativePhone!=null && nativePhone.length()>=1){
            String hashed=enhashPhone(nativePhone);
            if(hashed==null){
                assert false;
            }else{
                ret = new Uci(hashed);
            }
        }
        return ret;
    }

    public static final Uci email(String nativeEmail){
        assert nativeEmail!=null;
        // There is no length check here; enhashEmail returns null for an empty email, so the
        // result is null.
        String hashed=enhashEmail(nativeEmail);
        Uci ret=null;
        if(hashed==null){
            assert false;
        }else{
            ret = new Uci(hashed);
        }
        return ret;
    }

    public static final Uci device(String seed) {
        assert seed!=null;
        String hashed=enhashDevice(seed);
        Uci ret=null;

        if(hashed==null){
            assert false;
        }else{
            ret = new Uci(hashed);
        }
        return ret;
    }

    public static Uci twitter(String id){
        // TwitterAccessor passes the numeric user id as a string, so the same account always maps
        // to an equal Uci.
        assert id!=null;
        Uci ret=null;
        if(id!=null && id.length()>=1){
            String hashed=enhashTwitter(id);
            if(hashed==null){
                assert false;
            }else{
                ret = new Uci(hashed);
            }
        }
        return ret;
    }

    public boolean isDevice(){
        // The kind tests rely on the clear-text prefix written by the enhash methods.
        return hashed.startsWith(PROTOCOL_DEVICE);
    }

    public boolean isFacebook() {
        return hashed.startsWith(PROTOCOL_FACEBOOK);
    }

    public boolean isTwitter() {
        return hashed.startsWith(PROTOCOL_TWITTER);
    }

    public boolean isPhone() {
        return hashed.startsWith(PROTOCOL_PHONE);
    }

}
