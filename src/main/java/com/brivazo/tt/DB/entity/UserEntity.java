/*
 * One user row, plus getPinyinElement, which turns the nick into pinyin and its syllable initials;
 * IMContactManager sorts its contacts by that pinyin. DBInterface and IMContactManager fill and
 * store the other fields.
 */
package com.brivazo.tt.DB.entity;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * A user: realName is the account (login name), mainName the nick; incontact 0 = not in my contacts.
 */
public class UserEntity {
    private int peerId;
    private String realName;
    private String mainName;
    private String avatar;
    private String phone;
    private String ps;
    private String rmkName;
    private int incontact;

    /** The pinyin of the nick and the first letter of each of its syllables. */
    public static class PinYinElement {
        public String pinyin = "";
        public String tokenFirstChars = "";
    }

    /**
     * Recomputed on every call, with nothing cached; a null nick gives two empty strings.
     */
    public PinYinElement getPinyinElement() {
        PinYinElement element = new PinYinElement();
        if (mainName == null) {
            return element;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder pinyin = new StringBuilder();
        StringBuilder firstChars = new StringBuilder();
        // Each char becomes one token: a Chinese character becomes its first listed reading
        // without tone, and any other char becomes itself in lower case. For example, the nick
        // "Li明" gives tokens "l", "i" and "ming", so pinyin is "liming" and tokenFirstChars is
        // "lim".
        for (char c : mainName.toCharArray()) {
            String token = String.valueOf(c).toLowerCase();
            try {
                // pinyin4j returns null for a char that is not a Chinese character, and the token
                // then stays the lower-cased char; a character with several readings takes the
                // first one.
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (readings != null && readings.length > 0) {
                    token = readings[0];
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            pinyin.append(token);
            firstChars.append(token.charAt(0));
        }
        element.pinyin = pinyin.toString();
        element.tokenFirstChars = firstChars.toString();
        return element;
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPs() {
        return ps;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public String getRmkName() {
        return rmkName;
    }

    public void setRmkName(String rmkName) {
        this.rmkName = rmkName;
    }

    public int getIncontact() {
        return incontact;
    }

    public void setIncontact(int incontact) {
        this.incontact = incontact;
    }
}
