/*
 * Generic holder pairing an integer view type with an optional payload and a mutable checked flag.
 * The view type and payload are fixed at construction, and only the flag can change afterward.
 */
package co.mellevel.lib.fb.other;

public class ViewModel<T> {
    private int viewType;
    private boolean checked;
    private T bean;

    public ViewModel(int viewType, T bean) {
        this.viewType = viewType;
        this.bean = bean;
    }

    /**
     * Leaves the payload null, so getBean returns null for instances built this way.
     */
    public ViewModel(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return this.viewType;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public T getBean() {
        return this.bean;
    }

    @Override
    public String toString() {
        return "ViewModel{" +
                "mViewType=" + viewType +
                ", isChecked=" + checked +
                ", mBean=" + bean +
                '}';
    }
}
