// Stand-in for the Maketion card scanner SDK: one business card. The app fills it from phone
// contacts or server rows; IMkxCard extends it and copies every field.
package cn.maketion.uploadSdk;

public class MkxCard {

    public String carduuid;
    public String name;
    public String duty;
    public String mobile1;
    public String mobile2;
    public String email;
    public String tel1;
    public String tel2;
    public String fax;
    public String cname;
    public String address;
    public String website;
    public String fields;
    public String logo;
    public int audit;
    public int flag;
    public long createtime;
    public long updatetime;

    public MkxCard() {
    }
}
