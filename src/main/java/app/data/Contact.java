package app.data;

public class Contact {
    private String name;
    private String phone;
    private String photo;

    /**
     * Contacts carry no id of their own; the number stands for one, so the adapter's filter
     * drops a number already listed under another contact.
     */
    public int getId() {
        return phone.hashCode();
    }

    public String getName() {
        return name;
    }

    public Contact setName(String name) {
        this.name = name;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public Contact setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhoto() {
        return photo;
    }

    public Contact setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public boolean isRegistered() {
        return false;
    }

    public String getAvatarUrl() {
        return photo;
    }

    public int getAvatarResId() {
        return 0;
    }
}
