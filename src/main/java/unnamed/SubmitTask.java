package unnamed;
final class SubmitTask implements Runnable {
    SubmitTask(FontWrapper owner, String number) {}
    public void run() {}
}
