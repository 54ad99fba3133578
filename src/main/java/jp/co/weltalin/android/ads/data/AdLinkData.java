package jp.co.weltalin.android.ads.data;

/**
 * The user's age, gender and area sent with an ad request, all null until set.
 */
public class AdLinkData {
    
    private String age = null;
    private String gender = null;
    private String area = null;

    public String getAge() {
        return this.age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getArea() {
        return this.area;
    }

    public void setArea(String area) {
        this.area = area;
    }

}
