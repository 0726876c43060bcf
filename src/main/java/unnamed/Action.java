package unnamed;

/** The two answers of a dialog: perform() once it is confirmed, cancel() when it is not. */
public interface Action {
    void perform();

    void cancel();
}
