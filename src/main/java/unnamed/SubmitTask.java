package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Submits the number typed in the more-games portal (FontWrapper) for its selected item: an HTTP
 * GET of the item's url, the portal's suffix and the number. Runs on its own thread and reports
 * the outcome to the portal: state 4 when the server answers 200 OK, state 3 on any other answer
 * or failure.
 */
final class SubmitTask implements Runnable {
    private FontWrapper owner;
    private String number;

    SubmitTask(FontWrapper owner, String number) {
        this.owner = owner;
        this.number = number;
    }

    public void run() {
        int state = 3;
        HttpConnection connection = null;
        try {
            MenuItem item = FontWrapper.getItems(this.owner)[FontWrapper.getSelected(this.owner)];
            connection = (HttpConnection) Connector.open(item.url + FontWrapper.getSuffix(this.owner) + this.number);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                state = 4;
            }
        } catch (Exception e) {
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
        FontWrapper.setState(this.owner, state);
    }
}
