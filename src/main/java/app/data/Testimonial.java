/*
 * Holds one testimonial: id, name, phone, published flag, message, an int timestamp and a separate
 * date string. Everything except id and published can be read back. The timestamp and date are set
 * separately, and neither is derived from the other.
 */
package app.data;

public class Testimonial {
    private int id;
    private String name;
    private String phone;
    private boolean published;
    private String message;
    private int timestamp;
    private String date;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
