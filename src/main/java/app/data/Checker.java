/*
 * Holds a request name, a value and three further fields, each set through a chaining setter that
 * returns this so calls can be strung together; only second and third can be read back.
 */
package app.data;

public class Checker {
    private String requestName;
    private String value;
    private int second;
    private int third;
    private String fourth;

    public Checker setRequestName(String requestName) {
        this.requestName = requestName;
        return this;
    }

    public Checker setValue(String value) {
        this.value = value;
        return this;
    }

    public int getSecond() {
        return second;
    }

    public Checker setSecond(int second) {
        this.second = second;
        return this;
    }

    public int getThird() {
        return third;
    }

    public Checker setThird(int third) {
        this.third = third;
        return this;
    }

    public Checker setFourth(String fourth) {
        this.fourth = fourth;
        return this;
    }
}
