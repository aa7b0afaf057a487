// Stand-in for c.b.b.a.b.e, the obfuscated analytics event builder of another version: b sets the category,
// a the action, c the label, as PromotionReceiver and InstallEventReceiver call them.
package c.b.b.a.b;

public class e {
    public String category;
    public String action;
    public String label;

    public e b(String category) {
        this.category = category;
        return this;
    }

    public e a(String action) {
        this.action = action;
        return this;
    }

    public e c(String label) {
        this.label = label;
        return this;
    }
}
