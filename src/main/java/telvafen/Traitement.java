/*
 * Reads each file in the configured input folder, sends one SMS per line through the API with a
 * single token obtained up front, and records the outcomes in per-file output files and a shared
 * log. handleFiles drives the loop: it authenticates once, rejects files over the configured line
 * limit, passes the others to handleFile, and then moves every file it looked at into the archive
 * folder. handleFile reads "msisdn;text" lines, calls sendSMS, and writes failures to error files
 * whose prefix depends on the returned code. All folders, credentials, URLs and limits are read
 * from the ConfigLoader built in the constructor.
 */
package telvafen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Traitement {

    /**
     * Collaborators shared by every method below; they are created once per instance and reused
     * for all files.
     */
    public ConfigLoader config;
    public API api;
    public Util util;

    /**
     * Construction can throw IOException, which is why main wraps it in a try block.
     */
    public Traitement() throws IOException {
        this.config = new ConfigLoader();
        this.api = new API();
        this.util = new Util();
    }

    public void handleFiles() throws IOException {
        String repertoireInput = config.getPropertyValue("repertoire_input");
        String repertoireArchive = config.getPropertyValue("repertoire_archive");

        File[] listOfFiles = util.getListOfFilesFromFolder(repertoireInput);

        // An empty input folder means no authentication call and no log entry at all.
        if (listOfFiles.length > 0) {
            //authentification
            String token = api.authenticate(config.getPropertyValue("username"), config.getPropertyValue("password"), config.getPropertyValue("url_publique_authentique"));

            // With a null token, one "timestamp|echec_authentification|" line is logged for the
            // whole run, and the input files are left where they are for a later run.
            if (token != null) {
                String current_date;
                long countOfLines;
                for (int i = 0; i < listOfFiles.length; i++) {
                    //demarrer le traitement si le fichier a un nombre correct de lignes
                    current_date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                    countOfLines = util.countLines(listOfFiles[i].getAbsolutePath());
                    // The limit is parsed on every iteration, and a non-numeric value throws
                    // NumberFormatException. A file longer than the limit is rejected: with a
                    // limit of 1000, a 1001-line file is rejected and a 1000-line file is
                    // processed.
                    if (countOfLines > Integer.parseInt(config.getPropertyValue("nbre_max_lignes"))) {
                        //Fichier n'est pas conforme
                        Path p = Paths.get(listOfFiles[i].getAbsolutePath());
                        String fileName = p.getFileName().toString();
                        // Rejections are logged with "|" separators, unlike the ";" summary
                        // written by handleFile.
                        writeBilanFile(fileName + "|" + current_date + "|rejet|");
                        //archivage
                        String destination = Paths.get(repertoireArchive, fileName).toString();
                        // A rejected file is still moved to the archive under its own name, so the
                        // log line is the only place that records it as rejected.
                        listOfFiles[i].renameTo(new File(destination));
                    } else {
                        // The file is processed fully before it is moved, and handleFile closes
                        // its reader before returning.
                        handleFile(listOfFiles[i].getAbsolutePath(), current_date, token);
                        Path p = Paths.get(listOfFiles[i].getAbsolutePath());
                        String fileName = p.getFileName().toString();
                        //archivage
                        String destination = Paths.get(repertoireArchive, fileName).toString();
                        listOfFiles[i].renameTo(new File(destination));
                    }
                }
            } else {
                String current_date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                writeBilanFile(current_date + "|echec_authentification|");
            }

        }
    }

    public void writeInErrorFile(String reason, String fileName, String msisdn, String sms) throws IOException {
        String repertoireEchec = config.getPropertyValue("repertoire_echec");
        Path filePath = Paths.get(repertoireEchec, fileName);
        // Opened in append mode, so every failed line of the same file and timestamp goes into one
        // error file as "msisdn;sms".
        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath.toString(), true));
        bw.write(msisdn + ";" + sms);
        bw.newLine();
        bw.flush();
        bw.close();

    }

    public void writeBilanFile(String bilan) throws IOException {

        String repertoireLog = config.getPropertyValue("repertoire_log");
        Path filePath = Paths.get(repertoireLog, "log_traitement.txt");
        // All files and runs share one append-only log file in the log folder.
        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath.toString(), true));
        bw.write(bilan);
        bw.newLine();
        bw.flush();
        bw.close();

    }

    public void writeInTraitementFile(String reason, String fileName, String msisdn, String sms, String status) throws IOException {
        String repertoireTraitement = config.getPropertyValue("repertoire_traitement");
        Path filePath = Paths.get(repertoireTraitement, fileName);
        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath.toString(), true));
        // Writes msisdn, status, an empty field and the reason, so each record has four fields and
        // the SMS text is not included.
        bw.write(msisdn + ";" + status + ";" + ";" + reason);
        bw.newLine();
        bw.flush();
        bw.close();
    }

    public void handleFile(String filePath, String dateJour, String token) throws IOException {
        int nbSuccess = 0;
        int nbLignes = 0;
        boolean creditKO = false;
        boolean bundleInactive = false;

        int nbEchecEnvoieCreditKO = 0;
        int nbEchecEnvoieBundleInactive = 0;
        int nbEchecEnvoieServeurKO = 0;

        Path p = Paths.get(filePath);
        String fileName = p.getFileName().toString();

        // Only the time of day is recorded; the date part comes from dateJour.
        String dateDebutTraitement = new SimpleDateFormat("HH:mm:ss").format(new Date());

        // read file
        BufferedReader reader = new BufferedReader(new FileReader(filePath));

        //Extraction des donnees a partir du fichier
        String line = null;
        while ((line = reader.readLine()) != null) {
            // A limit of 2 keeps any later semicolons inside the message. For example, " +33
            // 6;Hi;there " becomes ["+33 6", "Hi;there"], and the msisdn is then reduced to "336".
            String[] lineDetails = line.trim().split(";", 2);
            // Lines without a semicolon, blank ones included, are skipped silently: they are not
            // counted in nbLignes and no output is written for them.
            if (lineDetails.length < 2) {
                continue;
            }
            String msisdn = lineDetails[0];
            msisdn = msisdn.replaceAll("[^0-9]", "");
            String sms = lineDetails[1];
            // Stays "NON TRANSMI" unless sendSMS returns 1.
            String statut = "NON TRANSMI";
            String raison = "";
            if (creditKO == false && bundleInactive == false) {
                // Turns the characters back into their ISO-8859-1 bytes and decodes those bytes as
                // UTF-8, so the text sent can differ from the sms string written to the error
                // files.
                byte[] ptext = sms.getBytes(StandardCharsets.ISO_8859_1);
                String smsValue = new String(ptext, StandardCharsets.UTF_8);
                int resultatEnvoieSMS = api.sendSMS(smsValue, msisdn, config.getPropertyValue("url_publique_send_sms"), token);
                if (resultatEnvoieSMS == 1) {
                    statut = "TRANSMI";
                    nbSuccess++;
                } else {
                    if (resultatEnvoieSMS == 0) {
                        raison = "ERREUR RESEAU";
                        // A network error does not stop the loop, and the next line is still sent.
                        writeInErrorFile(raison, "reseau_ko_" + dateJour + "." + fileName, msisdn, sms);
                    }

                    if (resultatEnvoieSMS == 2) {
                        raison = "CREDIT INSUFFISANT";
                        writeInErrorFile(raison, "credit_ko_" + dateJour + "." + fileName, msisdn, sms);
                        // From here on, no more SMS are sent for this file. Only this line goes to
                        // the credit_ko file, and the lines after it are logged only in the
                        // traitement file.
                        creditKO = true;
                    }
                    if (resultatEnvoieSMS == 3) {
                        raison = "BUNDLE INACTIF";
                        writeInErrorFile(raison, "bundle_ko_" + dateJour + "." + fileName, msisdn, sms);
                        // Works like the credit case and stops sending for the rest of the file.
                        bundleInactive = true;
                    }
                }
            } else {
                if (creditKO == true) {
                    raison = "CREDIT INSUFFISANT";
                    nbEchecEnvoieCreditKO++;

                } else if (bundleInactive == true) {
                    raison = "BUNDLE INACTIF";
                    nbEchecEnvoieBundleInactive++;

                } else {
                    raison = "ERREUR RESEAU";
                    nbEchecEnvoieServeurKO++;
                }
            }
            // Every parsed line gets a record here, whether or not it was sent.
            writeInTraitementFile(raison, dateJour + "." + fileName, msisdn, sms, statut);
            nbLignes++;
        }
        // release the file so it can be moved to the archive afterwards
        reader.close();

        String dateFinTraitement = new SimpleDateFormat("HH:mm:ss").format(new Date());
        // Summary format: fileName;dateJour;conforme;nbLignes;nbSuccess;start;end. nbLignes counts
        // only the lines that had a semicolon.
        writeBilanFile(fileName + ";" + dateJour + ";" + "conforme" + ";" + nbLignes + ";" + nbSuccess + ";" + dateDebutTraitement + ";" + dateFinTraitement);
    }

    /**
     * nbSuccess doubles as a case selector: a value above 0 gives the detailed report, -1 the
     * bad-extension notice and -2 the too-many-lines notice. With 0 or any other negative value,
     * the body holds only the greeting and the closing line.
     */
    public String constructMailBody(int nbSuccess, String fichier, int nbLignes, String date, String debutTraitement, String finTraitement, int nbServeurKO, int nbCreditKO, int nbBundleKO, int nbreMaxLignes) {
        String body = "Bonjour Madame, Monsieur,<br/>";
        if (nbSuccess > 0) {

            body += "<h3>Ci-dessous, le bilan de l'envoi en masse d'SMS effectué</h3>";
            body += "Fichier traité\t\t: " + fichier + "<br/>";
            body += "Nombre de sms envoyés\t: " + nbLignes + "<br/>";
            body += "Nombre de succès\t\t: " + nbSuccess + "<br/>";
            body += "Debut traitement\t\t: " + debutTraitement + "<br/>";
            body += "Fin traitement\t\t\t: " + finTraitement + "<br/>";
            if (nbServeurKO != 0) {
                body += "<p>Nombre d'echecs pour problèmes réseau: " + nbServeurKO + "<br/>";
                body += "\tNB: Veuillez soumettre à nouveau le fichier renfermant les numéros concernés <br/> ";
                // The file name given here follows the same pattern handleFile uses for its error
                // files, provided date matches the dateJour used there.
                body += " qui se trouve dans le répertoire des échecs nommés comme ceci : <reseau_ko_" + date + "." + fichier + "> <br/></p>";
            }
            if (nbCreditKO != 0) {
                body += "<p>Nombre d'echecs pour credit: " + nbCreditKO + "<br/>";
                body += "\tNB: Veuillez soumettre à nouveau le fichier renfermant les numéros concernés <br/> ";
                body += " qui se trouve dans le répertoire des échecs nommés comme ceci : <credit_ko_" + date + "." + fichier + "> <br/></p>";
            }
            if (nbBundleKO != 0) {
                body += "<p>Nombre d'echecs pour problèmes de validité du Bundle: " + nbBundleKO + "<br/>";
                body += "\tNB: Veuillez soumettre à nouveau le fichier renfermant les numéros concernés <br/> ";
                body += " qui se trouve dans le répertoire des échecs nommés comme ceci : <bundle_ko_" + date + "." + fichier + "> <br/></p>";
            }

            body += "Veuillez consulter en pièce jointe :  le fichier d'envoie détaillé";
        } else if (nbSuccess == -1) {
            body += "<p>Le fichier : < " + fichier + " > que vous avez soumi n'a pu être exécuté par le processus d'envoi en masse des SMS car n'a pas une extention correcte.";
            body += "<br/>\tNB: les extensions conformes sont <.txt> et <.csv>. <br/>";
            body += " Veuillez le recharger en modifiant son extension, il se trouve dans le répertoire des echecs renommé comme ceci : <" + date + "." + fichier + "> </p>";
        } else if (nbSuccess == -2) {
            body += "<p>Le fichier: < " + fichier + " > que vous avez soumi n'a pu être exécuté par le processus d'envoi en masse des SMS car il a un nombre de lignes supérieure au nombre maximal autorisé qui est de : " + nbreMaxLignes + " lignes.";
            body += "<br/>NB: Veuillez le décomposer en de petits fichiers de taille inférieure ou égale à la taille maximale autorisée. Il se trouve dans le répertoire des echecs renommé comme ceci : <" + date + "." + fichier + "> .</p>";
        }

        body += "<p><em>Orange vous remercie de votre confiance.</em>";
        return body;
    }

    /**
     * Authenticates and sends one fixed test message to a fixed number, returning sendSMS's status
     * code (1 means sent, as in handleFile).
     */
    public int testAuthenticate() throws IOException {
        String token = api.authenticate(config.getPropertyValue("username"), config.getPropertyValue("password"), config.getPropertyValue("url_publique_authentique"));
        return api.sendSMS("Test du message", "600000000", config.getPropertyValue("url_publique_send_sms"), token);
    }

    /**
     * Entry point used by main.
     */
    public void run() throws IOException {
        handleFiles();
    }
}
