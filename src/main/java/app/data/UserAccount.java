/*
 * Turns an account JSON object into a UserAccount and its nested Security settings. fromJson is
 * the only code shown that fills an account, using the setters and writing the Security fields
 * directly. Of the stored values, only the name and the Security object can be read back through
 * getters.
 */
package app.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {
    private int id;
    private String username;
    private String name;
    private String email;
    private String phone;
    private int balance;
    private String balanceText;
    private Security security = new Security();

    /**
     * Every key is read with get*, so a missing key or a value of the wrong type throws
     * JSONException and no account is returned. The nested "security" object is required in the
     * same way.
     */
    public static UserAccount fromJson(JSONObject json) throws JSONException {
        UserAccount account = new UserAccount();
        account.setId(json.getInt("id"));
        account.setUsername(json.getString("username"));
        account.setName(json.getString("name"));
        account.setEmail(json.getString("email"));
        account.setPhone(json.getString("phone"));
        account.setBalance(json.getInt("balance"));
        account.setBalanceText(json.getString("balance_str"));
        JSONObject security = json.getJSONObject("security");
        // The outer class can assign the nested class's private fields, so Security needs no
        // setters.
        account.security.otp = security.getString("otp");
        account.security.loginNotify = security.getBoolean("login_notify");
        account.security.orderVerify = security.getBoolean("order_verify");
        return account;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setBalanceText(String balanceText) {
        this.balanceText = balanceText;
    }

    public Security getSecurity() {
        return security;
    }

    /**
     * Holds the otp text and two flags. They are filled only by fromJson and read through the
     * three getters.
     */
    public static class Security {
        private String otp;
        private boolean loginNotify;
        private boolean orderVerify;

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerify() {
            return orderVerify;
        }
    }
}
