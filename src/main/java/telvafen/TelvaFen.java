/*
 * Starts the program by building a Traitement and running it, logging any IOException at SEVERE
 * level instead of letting main throw.
 */
package telvafen;

import java.io.IOException;
import java.util.logging.Level;

public class TelvaFen {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        try {
            new Traitement().run();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(TelvaFen.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
