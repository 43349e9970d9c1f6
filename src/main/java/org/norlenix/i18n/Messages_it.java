/*
 * Supplies Italian interface text through the ResourceBundle API. The English source string is the
 * key, and the value is the Italian text or, for messages whose wording depends on a count, a
 * two-element String array. Every instance shares one static HashMap, which the constructor fills
 * through init before any instance method can read it. handleGetObject answers lookups and returns
 * the English key when an entry is missing or blank; lookup returns the raw stored entry; getKeys
 * enumerates the stored keys; pluralEval turns a count into the array index for the plural
 * entries. Placeholders such as {0} stay inside the text for callers to fill.
 */
package org.norlenix.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Extends ResourceBundle by overriding its two abstract methods, handleGetObject and getKeys, and
 * adds lookup, pluralEval and getParent for callers that need the raw entry, the plural index or
 * the parent bundle. The _it suffix follows the naming ResourceBundle.getBundle uses when it looks
 * for an Italian bundle of base name Messages. getBundle creates such class-based bundles through
 * a public no-argument constructor like the one below.
 */
public class Messages_it extends ResourceBundle {

    /**
     * Static, so one map serves every instance and each constructor call refills it. HashMap
     * rounds the requested capacity of 2334 up to 4096 buckets. With load factor 0.6 the resize
     * threshold is 4096 × 0.6 = 2457.6, truncated to 2457, while init performs at most 1167 puts,
     * so filling never triggers a rehash. Values are either a String or a String[] of two plural
     * forms, which is why the value type is Object.
     */
    private static final HashMap<String,Object> table = new HashMap<String,Object>(2334, 0.6f);

    /**
     * Each construction re-runs every put in init. For keys already present HashMap only replaces
     * the value, so the map keeps one entry per distinct key. String literals are the same objects
     * each time, while the plural String[] values are fresh arrays with equal contents.
     */
    public Messages_it() {
        // Every method that reads the map is an instance method, so any reader has already passed
        // through this call and finds the table filled.
        init();
    }

    /**
     * Adds one entry per source string. A key must match the caller's English text exactly,
     * including case, leading or trailing spaces, doubled spaces, punctuation and embedded \n
     * breaks, because HashMap compares keys with String.equals. Keys that differ only in case are
     * separate entries. A value of "" marks an untranslated string: it stays in the map and in
     * getKeys, but handleGetObject treats it as absent and returns the key. If a key were put
     * twice, the later value would replace the earlier one.
     */
    private void init() {
        // The empty-string key carries the catalogue header, a series of "Name: value" fields each
        // ended by \n, among them the language code, the UTF-8 content type and the plural rule.
        // Its value is not blank, so handleGetObject("") and lookup("") both return the whole
        // header. The Plural-Forms field, nplurals=2; plural=(n != 1), is the rule pluralEval
        // encodes, and it matches the two elements of every array value in this table.
        table.put("",""
            +"Project-Id-Version: Norlenix FX\n"
            +"Report-Msgid-Bugs-To: \n"
            +"POT-Creation-Date: 2016-10-18 22:49+0200\n"
            +"PO-Revision-Date: 2015-10-15 21:24+0200\n"
            +"Last-Translator: A. Translator <translator@mail.example>\n"
            +"Language-Team: Translation Team <team@mail.example>\n"
            +"Language: it\n"
            +"MIME-Version: 1.0\n"
            +"Content-Type: text/plain; charset=UTF-8\n"
            +"Content-Transfer-Encoding: 8bit\n"
            +"Plural-Forms: nplurals=2; plural=(n != 1);\n"
            +"X-Generator: Poedit 1.8.5\n"
        );
        // Simplest entry shape: a plain key and its text. getObject("Delete") returns "Cancella".
        // A caller asking for "delete" in lower case gets "delete" back unchanged from
        // handleGetObject, because that key is not stored.
        table.put("Delete","Cancella");
        table.put("{0} wrote on your profile's Guestbook","Richiesta per seguire:");
        table.put("Play Media","Riproduci file");
        table.put("Memory","Memoria");
        table.put("Allow Ratings","Sta seguendo");
        // The key starts with a space and has four spaces after the colon, so a caller must pass
        // exactly that string to reach this entry. The Italian value drops the leading space but
        // keeps {0} and {1}, so the same two arguments fill it.
        table.put(" Folder:    {0} Files ({1})","Cartella:    {0} file ({1})");
        table.put("Send Message","Invia messaggio");
        table.put("Filter Adult Rooms","Filtra i canali per adulti");
        // Three positional placeholders, each kept with the same index in the value. If this text
        // goes through java.text.MessageFormat with arguments A, B and C, the result is "In
        // arrivo: A B alle C". The index inside each brace, not its position in the sentence,
        // decides which argument lands where.
        table.put("Downloading: {0} {1} at {2}","In arrivo: {0} {1} alle {2}");
        table.put("Disallow access to my Files outside the Rooms","Nega l'accesso ai miei file dall'esterno del canale");
        // Lower-case "music" and capitalised "Music" are distinct keys, and both are stored with
        // the value "Musica". The same pattern recurs for pairs such as "video"/"Video" and
        // "anime"/"Anime".
        table.put("music","Musica");
        table.put("Registration was successful","Registrazione riuscita");
        table.put("Show followers the room I am in","Mostra ai seguaci il canale dove sto");
        table.put("Profiles","Profili");
        table.put("Save conversation log","Salva la registrazione della conversazione");
        // Marker characters such as ">>" and "!!." are plain text and are carried over. Only the
        // brace groups {0}, {1} and {2} are placeholders; the parentheses around {1} have no
        // special meaning.
        table.put(">> {0} tried to kick the owner ({1}) from the channel!!. {2}",">> {0} ha provato a sbattere fuori dal canale il proprietario ({1})!!. {2}");
        table.put("File server was CLOSED","Il file server è stato chiuso");
        // An empty value: handleGetObject finds "", treats it as missing and returns the key
        // itself, so the English text "Room content Index for #{0}" is shown with its placeholder
        // intact. lookup, by contrast, returns the empty string.
        table.put("Room content Index for #{0}","");
        table.put("Tags","");
        table.put("Karma","");
        // The two spaces before the parenthesis and the literal "build=" are part of the key and
        // are repeated in the value, so the caller's arguments fill the same two slots in either
        // language.
        table.put("PING arrived from {0}  (build={1})","PING arrivato da {0}  (build={1})");
        table.put("Give your Room to the selected Operator","Passa il tuo canale all'Operatore selezionato");
        table.put("Status","Stato");
        table.put("Already here","Già qui");
        // The key has two spaces after "{0}." while the value has one. Lookup depends only on the
        // key, so callers must keep both spaces in the string they pass.
        table.put("List Refreshed: {0}.  {1} files in {2}","Lista aggiornata: {0}. {1} file in {2}");
        table.put("Small","Piccolo");
        table.put("Show Notifications when Profiles arrive","");
        // The trailing {2} follows the sentence in both key and value. With arguments A, B and C
        // the value reads ">> A è stato sbattuto fuori da B. C".
        table.put(">> {0} was kicked from the channel by {1}. {2}",">> {0} è stato sbattuto fuori da {1}. {2}");
        table.put("Open this room's Message Wall","Apri la bacheca dei messaggi di questo canale");
        // Angle brackets are part of the key, so "<default>" is a different entry from "Default",
        // and getObject("<default>") returns "<predefinito>".
        table.put("<default>","<predefinito>");
        table.put("Select a different Look for your Message Wall","Cambia stile alla tua bacheca dei messaggi");
        table.put("Do you want to Install the sounds pack: {0}","Vuoi installare il gruppo di suoni: {0}");
        // The run of ">" characters is literal and is copied into the value unchanged; {0} is the
        // only slot.
        table.put(">>>>> Joined: {0}",">>>>> Entra: {0}");
        table.put("Private Chat:","Chat privata:");
        table.put("Help Contents","");
        table.put("Debug Log","Log  per il debug");
        // Untranslated message with four placeholders. Because the fallback returns the key, a
        // caller that formats the result still fills {0} to {3}, just into the English wording.
        table.put("{0} sent you {1} files ({2}) - {3}","");
        table.put("View Log","Vedi registrazione");
        // The backslash-quote pairs are Java string escapes. The stored value contains the word
        // Assente wrapped in real double quotes.
        table.put("Set Away automatically","Imposta automaticamente \"Assente\"");
        table.put("File Categories","Categorie di file");
        table.put("weeks","settimane");
        table.put("Error updating key","Errore aggiornando la chiave");
        table.put("Beep","Bip");
        table.put("You must select an individual user to Send","Devi selezionare un solo utente a cui inviare");
        table.put("Send me files","Mandami file");
        table.put("Create New Public Room","Crea un canale pubblico");
        // The # before {1} is a literal character. With arguments X, Y and Z the value reads "La
        // lista è mal configurata per X in #Y (il nome della lista è Z)".
        table.put("List is MISCONFIGURED for {0} in #{1}  (list name is {2})","La lista è mal configurata per {0} in #{1} (il nome della lista è {2})");
        table.put("Mine","Mie");
        table.put("Add user to Contacts","Aggiungi utente ai contatti");
        table.put("Manage Favourites","Gestisci favoriti");
        table.put("Edit List","Modifica lista");
        table.put("List Description","Descrzione");
        table.put("Choose a Sound File","Scegli un file audio");
        table.put("Path","Percorso");
        // First plural entry: the value is a String[] instead of a String. Index 0 holds the
        // singular form and index 1 the plural: pluralEval(1) gives 0 and pluralEval(3) gives 1.
        // handleGetObject returns the array as it is, because an array's toString() is never
        // empty.
        table.put("{0}{1} {2} sent you a Message",new String[]{"{0}{1} {2} ti ha inviato un messaggio","{0}{1} {2} ti hanno inviato un messaggio"});
        table.put("Please select a list first","Prima scegli un utente");
        table.put("Copy Link","Copia il collegamento");
        table.put("Memory used by the program","Memoria usata dal programma");
        table.put("Add a Folder","Aggiungi una cartella");
        // \n appears in both the key and the value. The caller's key must contain the same newline
        // at the same position for the lookup to succeed, and the returned Italian text breaks its
        // line there as well.
        table.put("Secure room #{0}  has an invalid KEY.  A New one was generated.\nYou must send this new Key to your room users or invite them","Il canale sicuro #{0} ha una chiave non valida. Ne ho generata una nuova.\nInvia la nuova chiave agli utenti del tuo canale oppure invitali");
        // Word order stays the same while {0} keeps its index, so the argument still comes first:
        // "X floating" becomes "X flottante".
        table.put("{0} floating","{0} flottante");
        table.put("Refresh the content of the Log Window","Aggiorna il contenuto della finestra di Log");
        table.put("Presentation","Presentazione");
        table.put("Export List to ASC","Esporta la lista su ASC");
        table.put("Verification Failed","Autenticazione non riuscita.");
        table.put("Searching","In ricerca");
        table.put("Register","Registra nick");
        table.put("{0} is not a valid room name","{0} non è un nome di canale valido");
        table.put("User account registration","Registrazione dell'account utente");
        table.put("Show Welcome Message Always","Mostra sempre il messaggio di benvenuto");
        table.put("No rooms","Nessun canale");
        table.put("Audio","Audio");
        table.put("Books and crafts","Libri e oggetti");
        table.put("Enter Room Key","Immetti la chiave del canale");
        table.put("Add Locally","Aggiungi localmente");
        table.put("Unread","");
        table.put("Add","Aggiungi");
        // Here the apostrophe is doubled. In java.text.MessageFormat a single quote starts quoted
        // text, and two in a row produce one literal apostrophe, so formatting with "Musica"
        // yields "Metti l'alias per Musica".
        table.put("Enter Alias for Share: {0}","Metti l''alias per {0}");
        table.put("{0} was Added to our Custom Icons","{0} è stato aggiunto alle nostre icone personalizzate");
        // Key and value both contain \n line breaks and a literal # before {1}. With arguments A
        // and B the formatted value spans three lines, the second of them being " #B.".
        table.put("{0} invites you to Join:\n #{1}.\nAccept?","{0} ti invita a entrare in:\n #{1}.\nAccetti?");
        table.put("Delete Playlist","Cancella playlist");
        table.put("E-mail was sent, please verify your mail","E-mail inviata, controlla la tua posta");
        table.put("Room List","Elenco canali");
        table.put("You must be Following a user first to know when they're online","Devi essere seguace di un utente prima di sapere se è online");
        table.put("{0} a message in #{1}","{0} un messaggio #{1}\n");
        table.put("Norlenix List","Lista Norlenix");
        table.put("Recently used emoticons","Faccine usate recentemente");
        table.put("Search log","Cerca nella registrazione");
        table.put("Share Norlenix on Facebook","Condividi Norlenix su Facebook");
        table.put("Send Private Message","Invia messaggio personale");
        table.put("No user was Online to invite to our Private Chat","Nessun utente è online per invitarlo nella nostra Chat Privata");
        table.put("Description:","Descrzione");
        table.put("Chat Alert","Allerta in chat");
        table.put("The log file was deleted.","Il file di registrazione è stato cancellato.");
        table.put("Sound {0} was NOT Found.","L\u0384audio {0} NON è stato trovato");
        table.put("Send when pressing Enter (Shift to bypass)","Spedisci premendo Invio (Maiusc per aggirare)");
        table.put("Auto join this room, when we connect to the network","Apri questo canale in automatico quando ti connetti");
        table.put("Added or captured emoticons","Faccine aggiunte o acquisite");
        table.put("The default list is the one that will be sent when no other list is configured for that room,\nuser or contact group.  You can change it anytime in preferences","La lista predefinita è quella che sarà inviata in assenza di altre liste predisposte per quel canale,\nutente o gruppo di contatti. Puoi cambiarla nelle preferenze quando vuoi");
        table.put("You must enter a valid nickname","Devi scrivere un soprannome valido");
        table.put("Topic:","Argomento:");
        table.put("Program locked out all rooms not suitable for children","Il programma ha bloccato tutti i canali inadatti ai bambini");
        table.put("About","Informazioni");
        table.put("Video","Video");
        table.put("Icon {0} Already Exists","Icona {0} esiste già");
        table.put("The e-mail must be valid and it will be used only for matters related to Norlenix.","La e-mail deve essere valida perché sarà usata per comunicazioni inerenti Norlenix.");
        table.put("Installing Update - Please wait","L'installazione di aggiornamento - si prega di attendere");
        table.put("Permissions:","Permessi:");
        table.put("Remotely Queued","Accodato in remoto");
        table.put("Cannot send files to {0}. We're both behind a firewall or proxy","Non posso inviare file a {0}. Siamo entrambi dietro un firewall o un proxy");
        table.put("Text from other people","Testo da altre persone");
        table.put("Requesting Files List from {0}","Lista file richiesta a {0}");
        table.put("Favourites","Preferiti");
        table.put("Are you sure that you want to Transfer ownership to {0}?","Sei sicuro di volere trasferire la proprietà a {0}?");
        table.put("E-mail was sent AGAIN, check also the spam","La e-mail è stata inviata un\u0384altra volta, controlla anche nello spam");
        table.put("Text to search:","Testo da ricercare");
        table.put("selected elements","elementi selezionati");
        table.put("View Tranfers Log","Vedi la registrazione dei trasferimenti");
        table.put("Preparing","Preparazione");
        table.put("Abort","Interrompi");
        table.put("{0} invited you to join: #{1}","{0} è stato invitato in #{1}");
        table.put(">> {0} lost Operator status by {1}",">> {0} stato di Operatore levato da {1}");
        table.put("{0} is now Ignored","{0} adesso è ignorato");
        table.put("Could not log to the Network\n Please, try registering your user name again","Non riesco ad accedere al network\nPer favore, prova a ri-registrare il tuo nome");
        table.put("Playlist Name:","Nome della playlist:");
        table.put("Order regular messages by number of points","Ordina i messaggi regolari per numero di punti");
        table.put("click to view","clicca per visualizzare");
        table.put("File Extensions","Estensioni di file");
        table.put("Home","Home");
        table.put("E-mail:","E-mail:");
        table.put("<<< {0} is Away","<<< {0} è assente");
        table.put("Remind me Later","Ricordamelo più tardi");
        table.put("No Transfers","Nessun trasferimento");
        table.put("Open a received File List","Apri una lista file ricevuta");
        table.put("Ban a user manually, it is more secure to ban them from the room","Bandisci un utente manualmente, è più sicuro che farlo dal canale");
        table.put("Choose Category :","Categoria");
        table.put("Message purged from {0} (Gagging) by {1}","Messaggio eliminato in {0} (imbavagliato) da {1}");
        table.put("Transfers history","Cronologia dei trasferimenti");
        table.put("Duplicates with List","Crea una nuova lista");
        table.put("Override chat theme","Sovrascrivi l'aspetto della chat");
        table.put(">> {0} lost Helper status by {1}",">> {0} stato di Aiutante levato da {1}");
        table.put("Reset GUI values","Ripristina i valori della GUI");
        // The key ends with a space, so "Password: " and "Password" are separate entries. The
        // value here drops the trailing space.
        table.put("Password: ","Password:");
        table.put("Room Key","Chiave del canale");
        table.put("Install at End","Installare a fine");
        table.put("Add a new Helper manually","Aggiungi un nuovo Aiutante manualmente");
        table.put("Disconnected from Chat","Disconnesso dalla chat");
        // Empty value with two spaces inside the key, so the caller receives the English text,
        // spaces included.
        table.put("Deleting...  {0} Files left","");
        table.put("{0} invites you to a Private Chat\nAccept?","{0} ti invita in una chat privata\nAccetti?");
        table.put("Friend Online","Amico online");
        table.put("Cannot RESUME","Non posso riprendere");
        table.put("Downloading","In arrivo");
        table.put("movie","Cinema");
        table.put("Hide Other Groups","Nascondi gli altri gruppi");
        table.put("Search All Joined Rooms","Cerca canali");
        table.put(">> {0} was GAGGED by {1}",">> {0} è stato imbavagliato da {1}");
        table.put("Users","Utenti");
        table.put("My Lines","Mie linee");
        table.put("All my Lists","Tutte le mie liste");
        table.put("Enter the selected Room, it will OPEN it if closed","Entra nel canale selezionato, si aprirà se chiuso");
        table.put("(request was sent)","(richiesta inviata)");
        table.put("We do NOT have the key to join this room, request it in the chat.","Noi NON abbiamo la chiave d'accesso a questo canale, chiedila in chat.");
        table.put("Font Size","Dimensione dei caratteri");
        // The parentheses, the period and the number 20 are literal text. Nothing here is a
        // placeholder, so no argument is needed.
        table.put("Icon's name too large (max. 20 chars)","Nome dell'icona troppo lungo (20 caratteri max)");
        table.put("You must be connected to send messages","Devi essere connesso per inviare messaggi");
        table.put("Auto-resume Downloads on start","Auto-riprendi gli scaricamenti all'avvio");
        table.put("Go to Registration Screen","Vai alla schermata registrazione");
        table.put("Windows List","Elenco finestre");
        table.put("Max Upload Slots","Max slot per inviare");
        table.put("Default properties","Proprietà predefinite");
        table.put("Add Media","Aggiungi file multimediale");
        table.put("Only allow admins/helpers in the key","Autorizza solo operatori/aiutanti nella chiave");
        table.put("{0} offered you {1} files ({2}): {3}","");
        // ":-)" contains no braces, so it is ordinary text for MessageFormat and is copied to the
        // value as it is.
        table.put("Emoticons :-)","Faccine :-)");
        table.put("Graphic Theme:","Tema grafico:");
        table.put("New List","Nuova lista");
        table.put("{0} Modified a wall message","{0} ha modificato un messaggio in bacheca");
        table.put("Freeze chat","Congela la chat");
        table.put("Updated {0} ago","{0} fa");
        table.put(">>>>> Sound alert from {0}",">>>>> Suono di allerta da {0}");
        table.put("Open Downloads folder","Apri la cartella degli scaricamenti");
        table.put("Clear Window","Finestra flottante");
        table.put("Re-Dock","Àncora");
        table.put("Please enter the following information to register your account :","Per favore inserisci le seguenti informazioni per registrare il tuo account:");
        table.put("Hide","Nascondi");
        table.put("Cancel Download","Annulla download");
        table.put("Pause","Pausa");
        table.put("#{0} is CLOSED at the moment.  Opening Messages instead","#{0} è attualmente CHIUSO. Al suo posto apro i messaggi");
        // Two entries differ only in the number inside the text, one with 50 and one with 25. The
        // caller's English string selects which one is shown.
        table.put("Username too large.  Max 50 characters","Nome utente troppo lungo. 50 caratteri max");
        table.put("Save selection: Choose a filename and location","Salva selezione: scegli nome e posizione del file");
        table.put("Max Simultaneous Downloads","Max scaricamenti simultanei");
        table.put("Find in List","Modifica lista");
        table.put("View my Shared Files","Mostra i miei file condivisi");
        table.put("Get List","Ottieni la lista");
        table.put("Profile","");
        table.put("List must be created with Checksum to compare","Elenco deve essere creato con Checksum per individuare duplicati");
        table.put("Invites you to a Private Chat\nAccept?","Ti invita in una chat privata\nAccetti?");
        table.put("Refresh","Aggiorna");
        table.put("Reset GUI","Ripristina la GUI");
        table.put("Stored message file is corrupted","Il messaggio archiviato è corrotto");
        table.put("click to enter","clicca per visualizzare");
        table.put("Preset:","Presentazione");
        table.put("It is more secure to ban a user from inside the chatroom","È più sicuro espellere un utente dall'interno di un canale di chat");
        table.put("documentary","");
        table.put("Will revert to the default values for separators and floating room size and position","Riporterà separatori, dimensioni e posizione del canale flottante ai suoi valori predefiniti");
        table.put("This update is MANDATORY","Questo aggiornamento è obbligatorio");
        table.put("click to play","clicca per riprodurre");
        table.put("Ended","Finito");
        table.put("GarnoNo website","Sito Web di GarnoNo");
        table.put("My Favourites","Preferiti");
        table.put("Are you sure that you want CLOSE the room?","Sei certo di volere CHIUDERE il canale?");
        table.put("Join","Entra");
        table.put("Text","Testo");
        table.put("Restore a room from latest backup","Ripristina il canale dall'ultimo backup");
        table.put("Error getting the list from {0}","Errore prendendo la lista da {0}");
        table.put("List Folders","Elenca cartelle");
        table.put("Authentication failed.","Autenticazione non riuscita.");
        table.put("Default","Predefinito");
        table.put("Your new HOST is: {0}","Il tuo nuovo HOST è: {0}");
        table.put("Use Avatar in tab Icons","");
        // The double space after the period is part of the key and is reproduced in the value,
        // along with the single {0}.
        table.put("Whisper Lock set for {0}.  Press ESC to clear input line","Blocco dei sussurri impostato per {0}.  Premi ESC per cancellare la linea in input");
        table.put("Checksum calculation","Calcolo del checksum");
        table.put("Pin","Fissa");
        table.put("Secure Key Invalid Generated AUTOMATICALLY for #{0}","Generata automaticamente chiave sicura non valida per #{0}");
        table.put("commented in #{0}","commentato in #{0}\n");
        table.put("All","Tutti");
        table.put("This folder has more results. Download list to see them all","");
        table.put("{0} hidden","{0} nascosto");
        table.put("List {0} was saved Succesfully","Lista {0} salvata con successo");
        table.put("Force Start","Forza l'inizio");
        table.put("Show all","Mostra tutto");
        table.put("ratings: {0}","Riproduci a: {0}");
        table.put("Add to Contacts","Aggiungi ai contatti");
        table.put("Ungag","Può parlare");
        table.put("Error generating key: {0}","Errore generando la chiave: {0}");
        table.put("Ban User","Bandisci utente");
        table.put("Un-ignore","Dis-ignora");
        table.put("Invisible","Invisibile");
        table.put("Contacts: Default properties","Contatti: proprietà predefinite");
        // Untranslated long sentence, so handleGetObject returns it in English.
        table.put("Your graphics card is not supported.  You may experience slowness.  Try updating graphic drivers.","");
        table.put("Custom Chat Style","Stile personalizzato di chat");
        table.put("Choose a recording","Scegli un file audio");
        table.put("Get List of Files","Ottieni la lista dei file");
        table.put("Paste the Media's URL :","Incolla l'URL del file multimediale:");
        table.put("Player","Player");
        table.put("Move selected shares UP","");
        table.put("Font:","Font:");
        table.put("Host user {0} closed the chat","");
        table.put("Server port","Porta del server");
        table.put("Public","Pubblico");
        table.put("Add a new Operator manually","Aggiungi un nuovo Operatore manualmente");
        table.put("Playing to: {0}","Riproduci a: {0}");
        table.put("View Uncompleted Transfers","Mostra i trasferimenti incompleti");
        table.put("Post voice Message - Keep Pressing while talking","");
        table.put("Default Values","Valori predefiniti");
        table.put("You are connected to: ","Sei connesso a:");
        table.put("Placing the list next to the data","");
        table.put("Mark as NOT read","Imposta come non letto");
        table.put("Cannot ask {0} for the List. We're both behind a firewall/proxy","Non posso chiedere la lista a {0}. Siamo entrambi dietro un firewall/proxy");
        table.put("Background color","Colore di sfondo");
        table.put("Skip","Salta");
        table.put("Keep Open","Mantieni aperto");
        table.put("Total files","Totale file");
        table.put("File","File");
        table.put("Open Log","Apri registrazione");
        table.put("Dynamic","");
        table.put("Disconnected from server","Disconnesso dal server");
        table.put("The Profile from {0} arrived","");
        table.put("New Group","Nuovo gruppo");
        // The key spans three lines separated by \n and includes runs of spaces before "Accept?",
        // and all of it must match. The value keeps {0} and {1} on the same lines.
        table.put("wants to SEND you a File:\n {0}\n Size: {1}.    Accept?","vuole inviarti un file:\n {0}\n Dimesione: {1}.    Accetti?");
        table.put("You can only enter G-Rated channels","Puoi entrare solo nei canali per tutti");
        table.put("#{0}  was NOT Found","#{0} non è stato trovato");
        // Again a key with a leading space. Its three placeholders keep their indices in the
        // value, which drops the leading space.
        table.put(" Selected:    {0} items, {1} Files ({2})","Selezionati:    {0} elementi, {1} file ({2})");
        table.put("Stop GIF animations","Ferma le GIF animate");
        table.put("Status :","Stato:");
        table.put("{0} is Sharing {1} lists","{0} condivide {1} liste");
        table.put("Server is OFFLINE","Il server è offline");
        table.put("Paste the image's URL :","Incolla l'URL dell'immagine:");
        // "OK" and the later "Ok" are distinct keys, because HashMap keys are case-sensitive; both
        // map to "Ok".
        table.put("OK","Ok");
        table.put("Topic","Argomento");
        table.put("Can't find rooms backup file","Non riesco a trovare il file di backup dei canali");
        table.put("Bandwidth allowed per connection:","Larghezza di banda consentita per collegamento:");
        table.put("No","No");
        // "1 hour", "1 min" and "1 day" are fixed strings, not plural arrays, so no count is
        // substituted and pluralEval is not involved.
        table.put("1 hour","1 ora");
        table.put("comic-book","");
        table.put("Updated on {0}","{0} fa");
        table.put("Delete this room permanently","Cancella questo canale per sempre");
        table.put("Media type :","Tipo di supporto:");
        table.put("List arrived","Lista arrivata");
        table.put("Open wall","Apri");
        table.put("All Rooms have been Unlocked","Tutti i canali sono stati sbloccati");
        table.put("{0} set as your Avatar","");
        table.put("Disable Sounds in Chat","Disabilita i suoni in chat");
        table.put("Add a Network share","Scegli quale cartella condividere");
        // Three placeholders; the value keeps all three indices in the same order, with # before
        // {0} as literal text.
        table.put("Starting log  of #{0} with {1} users at {2}","Inizio registrazione di #{0} con {1} utenti {2}");
        table.put("Logs","Registrazioni");
        table.put("<none>","<nessuno>");
        table.put("Private Chat","Chat privata");
        table.put("Error Connecting","Errore in connessione");
        table.put("Norlenix PlayList","Playlist di Norlenix");
        table.put("Username is not valid.","Nome utente non valido");
        table.put("Copy key data to the Clipboard","Copia negli appunti i dati della chiave");
        table.put("Media Player","Media Player");
        table.put("Press ENTER to Commit changes","Premi Invio per caricare le modifiche");
        table.put("Ok","Ok");
        table.put("Invite","Invito");
        table.put("Give Op status","Nomina Operatore");
        table.put("Sending","In spedizione");
        // Untranslated text spanning three lines joined with \n, so the caller sees the English
        // lines unchanged.
        table.put("For each file, a verification value will be calculated.\nThis will allow to compare files, improve reliability of transfers, etc\nWarning:  This option will considerably slow down the list creation process","");
        table.put("Display Local time","");
        table.put("This list is VERY large and will take significant memory resources","");
        table.put("Searching for {0}.  {1} Files found ({2})","Cercando {0}. {1} file trovati ({2})");
        table.put("Important Files are missing","Mancano file importanti");
        table.put("{0} is now Banned from our File Server","{0} adesso è bandito dal nostro File Server");
        table.put("Edit","Modifica");
        table.put("Search messages","Trova messaggi");
        table.put("Use pop balloons over minimized tabs","");
        table.put("{0} posted a voice message","{0} ha pubblicato un messaggio vocale");
        table.put("Uncompleted Transfers","Trasferimenti incompleti");
        table.put("mini-series","");
        // "element(s)" is literal text. The value keeps {0}, so the count argument still appears.
        table.put("Adding {0} element(s) to the queue...","Aggiungendo {0} elementi alla coda...");
        table.put("Settings:","Impostazioni:");
        table.put("Total : {0}","Totale : {0}");
        table.put("Follow","Segui");
        // The doubled apostrophe follows the MessageFormat quoting rule: formatting with "X" gives
        // "X: Motivare l'allontanamento".
        table.put("{0}: Enter Kick reason","{0}: Motivare l''allontanamento");
        table.put("docs","");
        table.put("Enter New Media","Digita il nuovo file multimediale");
        table.put("Write in Guestbook","Richiesta per seguire:");
        table.put("{0} Message Wall","{0} messaggio in bacheca");
        table.put("Favourite Room settings:","Impostazioni dei canali preferiti:");
        // The key ends with "\n " (a newline, then a space), and the value ends the same way, so a
        // caller's string must include both characters.
        table.put("wants to SEND you {0} Files:\n Total Size: {1}.    Accept? {2}\n ","vuole inviarti {0} file:\n Dimensioni complessive: {1}.    Accetti? {2}\n ");
        table.put("Set as Avatar","");
        table.put("File server is back online","Il file server è stato ripristinato");
        table.put("app","");
        table.put("Your private rooms can be configured here. You can have as many of these as you want","I tuoi canali privati posso essere configurati qua. Puoi averne quanti vuoi");
        table.put("Remove the Ban from the selected user","Annulla il bando dell'utente selezionato");
        table.put("Enter a Password to LOCK","Per BLOCCARE, digitare  una password");
        table.put("Prefer Gravatar over social media avatars","");
        table.put("Take Helper status","Declassa Aiutante");
        table.put("Forgot Password?","Password scordata?");
        table.put("{0} wants to send you a File\n{1}\n Size: {2}   Accept?\n","{0} vogliono inviarti un file\n{1}\n Dimensione: {2}   Accetti?\n");
        table.put("Show to Contacts","Mostra a contatti");
        table.put("Enter How you feel...","Scrivi come ti senti...");
        table.put("We already have : {0}","Noi abbiamo già: {0}");
        table.put("Enter your contact's nickname :","Scrivi il soprannome del tuo contatto:");
        table.put("Close selected","Chiudi i selezionati");
        table.put("Started","Iniziato");
        table.put("New Update found","Nuovo aggiornamento trovato");
        table.put("Search lists","Cerca liste");
        table.put("Corrupted backup file","File di backup corrotto");
        table.put("Choose a group for this room, it will be used in the Window Manager sidebar","Scegli il gruppo per questo canale che verrà usato nella barra laterale del Gestore finestre");
        table.put("Disable All Invites","Disabilita tutti gli inviti");
        table.put("Connecting","Connessione in corso");
        table.put("Open","Apri");
        table.put("All room data is safely stored!","Tutti i dati del canale sono stati messi al sicuro!");
        // A single placeholder. With 12 the value reads "Ci sono 12 file in coda. Vuoi salvarli?".
        table.put("There are {0} files in the QUEUE.  Do you want to SAVE them?","Ci sono {0} file in coda. Vuoi salvarli?");
        table.put("{0} is Sharing {1} lists in #{2}","{0} condivide {1} liste in #{2}");
        table.put("Groups","Gruppi");
        // Two different keys can share one value. This entry and the later "You must enter at
        // least 3 letters to search." both resolve to "La ricerca richiede almeno tre caratteri".
        table.put("Search must be at least 3 letters","La ricerca richiede almeno tre caratteri");
        table.put("Add List","Aggiungi lista");
        table.put("Estimated","Stimatp");
        table.put("Maximize","massimizza");
        table.put("{0} was added to your Custom Emoticons","{0} aggiunto alle faccine personalizzate");
        table.put("Exchanging Public Keys","Scambio delle chiavi pubbliche in corso");
        table.put("List Name:","Nome della lista:");
        table.put("Religion","Religione");
        table.put("Are you sure you want to Clear History permanently?","Sei certo di voler azzerare tutta la cronologia?");
        table.put("Very Large","Molto grande");
        table.put("Custom Messages","Messaggi personalizzati");
        table.put("Normal","Normale");
        table.put("Log was SAVED to disk","Registrazione salvata su disco");
        // Four placeholders spread over three lines; {3} follows the last \n in both key and
        // value.
        table.put("{0} Sending {1} Files\n Total Size: {2}   Accept?\n{3}","{0} sta inviando {1} file\n Dimensione complessiva: {2}   Accetti?\n{3}");
        table.put("Show All","Mostra tutto");
        table.put("Enter PASSWORD for {0}","Metti la password per {0}");
        table.put("Files DL: {0}   {1}","Arrivi file: {0}   {1}");
        // Similar to the leading-space key with three placeholders above, but with two. They are
        // separate entries, chosen by the exact text the caller passes.
        table.put(" Selected:    {0} Files ({1})","Selezionati:    {0} file ({1})");
        table.put("Choose","Selettore dei colori");
        table.put("Check for New version","Controllo nuova versione");
        table.put("Music","Musica");
        table.put("Enter your PRESET name","Scrivi il nome del canale");
        table.put("Select","Seleziona");
        table.put("TO","A");
        table.put("Log rooms initially","Registra i canali inizialmente");
        table.put("Max. Number of custom emoticons reached, please delete some before adding new ones","Raggiunto numero max. di faccine personalizzate, cancellane prima di aggiungerne altre");
        table.put("Other","Altri");
        table.put("Save selected text in a separate log file","Salva il testo selezionato in un file di registrazione separato");
        table.put("Sounds Preferences","Suoni Preferiti");
        table.put("Error Loading list {0}: {1}","Errore caricando la lista {0}: {1}");
        table.put("Enter the New Group's name","Scrivi il nome del nuovo gruppo");
        table.put("Custom Colors","Colori personalizzati");
        table.put("Your are not allowed to get my files outside the rooms","Non puoi prendermi i file restando fuori dai canali");
        table.put("Clear ALL History","Azzera tutta la cronologia");
        table.put("Search","Ricerche");
        table.put("Cached","Metti la lista in cache");
        table.put("Search Logs","Cerca nella registrazione");
        table.put("Adult rooms","Canali per adulti");
        table.put("Sound Alert","Suono d\u0384allerta");
        table.put("Search Dynamic Lists","Cerca liste");
        table.put("Ignore user","Ignora utente");
        table.put("Show Contacts","Mostra i contatti");
        table.put("Multi List","Multi-lista");
        table.put("Text that I write","Testo che ho scritto");
        table.put("You must be connected to synchronize Public room data to the servers","Devi essere connesso per sincronizzare i dati di un canale pubblico con i server");
        table.put("Edit your HTML code","Modifica il tuo codice HTML");
        table.put("Medium","Medio");
        table.put("Download Path:","Percorso di scaricamento:");
        table.put("Helpers:","Aiutanti:");
        table.put("Operator","Operatore");
        table.put("There was a server error trying to change the password","C\u0384è stato un errore sul server cercando di cambiare la password");
        table.put("Are you sure that you want to delete {0} permanently?","Sei sicuro di volere cancellare {0} definitivamente?");
        table.put("Yes","Sì");
        table.put("#{0} entered on {1}","Sei in #{0} da {1}");
        table.put("Featured","In primo piano");
        table.put("Only users that have this key will be able to enter the room","Solo gli utenti con questa chiave avranno accesso al canale");
        table.put("video","Video");
        table.put("Local Time:","");
        table.put("Continue","Continua");
        table.put("Notification Text","Testo di notifica");
        table.put("System","Sistema");
        table.put("Edit the Lists's name","Modifica il nome delle liste");
        table.put("Slots","Slot");
        table.put("{0} posted: {1}","{0} ha pubblicato: {1}");
        table.put("Disconnect","Disconnetti");
        table.put("List contains NO duplicates","");
        table.put("Other people's lines","Linee degli altri");
        table.put("Movies","Cinema");
        table.put("Notes","Note");
        table.put("Password","Password");
        table.put("{0} and {1} others commented in #{2}","{0} e {1} altri hanno commentato in #{2}\n");
        table.put("Others","Altri");
        table.put("E-mail must be the same as the verification e-mail","La e-mail deve corrispondere a quella di verifica");
        table.put("Float window","Finestra flottante");
        table.put("Paste","Incolla");
        table.put("Parental Lock","Controllo dei genitori");
        table.put("Error connecting to server","Errore di connessione al server");
        table.put("Enter / Open Room","Entra/Apri il canale");
        table.put("This room does not allow links to other rooms","Questo canale proibisce i riferimenti ad altri canali");
        table.put("This icon's name is already in use","Il nome di questa icona è già in uso");
        table.put("Rename","Rinomina");
        table.put("Theme:","Tema grafico:");
        table.put("{0} requested to follow you in Contacts","{0} adesso è il prescelto da mostrare nei contatti.");
        table.put("Add Contact","Aggiungi contatto");
        table.put("Filter","Filtro");
        table.put("Room Alias","Alias del canale");
        table.put("Invalid Key","Chiave non valida");
        table.put("Best Friends","Migliori amici");
        table.put("Use a preset","Usa preimpostato");
        table.put("Alert","Allarme");
        table.put("Password was changed at the server","La password è stata cambiata sul server");
        table.put("Delete Original","Originale");
        table.put("Default Contact Properties","Proprietà predefinite del contatto");
        table.put("No more notifications.","Non ci sono altre notifiche.");
        table.put(">> {0} tried to take away your Op status!!",">> {0} ha provato a levare il tuo stato di Op!!");
        table.put("typing...","Caricamento in corso...");
        table.put("Support","Assistenza");
        table.put("Important","Importanti");
        table.put("File Lists","Liste di file");
        table.put("Create Room","Crea un canale pubblico");
        table.put("Select a user first","Prima scegli un utente");
        table.put("Add New Contact","Aggiungi un nuovo contatto");
        table.put("List Must contain at least one folder","");
        table.put("Show Archived Messages","Mostra i messaggi in archivio");
        table.put("Compare with List","Crea una nuova lista");
        table.put("You are not connected at this time","Non sei connesso in questo momento");
        table.put("Gif format not supported for Avatars","");
        table.put("Are you sure that you want to Ignore {0}?","Sei certo di volere ignorare {0}?");
        table.put("Network","Network");
        table.put("Special","Speciali");
        table.put("Send  TO:","Invia a:");
        table.put("1 min","1 min");
        table.put("a few moments","");
        table.put("Log","Registra");
        table.put("Connect","Connetti");
        table.put("Offline","Disconnessi");
        table.put("{0} elements","{0} elementi");
        table.put("Login","Accedi");
        table.put("List from","Lista da");
        table.put("Sort by Recent","Ordina dal più recente");
        table.put("Choose a log file","Scegli un file di registrazione");
        table.put("{0} has Kicked you from their Server","{0} ti ha sbattuto fuori dal loro server");
        table.put("Add to Favourites","Aggiungi ai preferiti");
        table.put("Search files","Trova i file");
        table.put("Select online status","Seleziona lo stato online");
        table.put("Search in All joined Rooms","");
        table.put("Walls","Bacheche");
        table.put("Window is floating","La finestra è flottante");
        table.put("Create a new private Room","Crea un nuovo canale privato");
        table.put("Enter User to Ban","Scrivi l'utente da bandire");
        table.put("Allow devs to get my Debug Log","Lascia accedere gli sviluppatori al mio Log per il debug");
        table.put("No room selected.","Nessun canale selezionato.");
        table.put(">> You have been Gagged","");
        table.put("Help","Aiuto");
        table.put("E-mail address is not valid.","Indirizzo e-mail non valido");
        table.put("Create Public Room","Crea un canale pubblico");
        table.put("We already have this room in Favourites","Questo canale è già tra i preferiti");
        table.put("DOWNLOAD","Scaricamento");
        table.put("Rooms Properties","Proprietà dei canali");
        table.put("Use Minimal layout on Main window","");
        table.put("Color chooser","Selettore dei colori");
        table.put("{0} wants to FOLLOW you in Contacts. \nAccept?","{0} vuole esserti seguace nei contatti.\nAccetti?");
        table.put("Enter NEW password","Inserisci la nuova password");
        table.put("Edit HTML","Modifica HTML");
        table.put("Action Menu","Menu azioni");
        table.put("About {0}","Informazioni");
        table.put("Delete from Favourites","Cancella dai favoriti");
        table.put("P2P: Connectivity optimal","P2P: connettività ottimale");
        table.put("Found :\n   {0}","Trovati:\n   {0}");
        table.put("GarnoNo was not able to perform the Update succesfully","GarnoNo non era in grado di eseguire l'aggiornamento con successo");
        table.put("Requesting login data...","Dati di accesso in acquisizione...");
        table.put("Generate New Key","Crea una nuova chiave");
        table.put("Norlenix Audio","Audio Norlenix");
        table.put("Make a LOCAL backup of all Room data,  so you can recover any room later","Fai un backup locale di tutti i dati dei canali, così da poter recuperare ogni canale in seguito");
        table.put("Paused","In pausa");
        table.put("Mark as Read","Segna come letto");
        table.put("Pin window","Finestra di pin");
        table.put("You must enter at least 3 letters to search.","La ricerca richiede almeno tre caratteri");
        table.put("Alert when Online","Avvisa quando online");
        table.put("Edit your Custom Messages","Modifica i tuoi messaggi personalizzati");
        table.put("Refresh the content of the Message wall","Aggiorna il contenuto della bacheca");
        table.put("Max Upload Speed","Max velocità di invio");
        table.put("{0} Posted a message to the room","{0} ha Inviato un messaggio al canale");
        table.put("Search rooms","Cerca canali");
        table.put("Rendering","Rendering;");
        table.put("This will delete the selected folder from your list.","Questo eliminerà la cartella selezionata dalla tua lista.");
        table.put("Room Password:","Password del canale:");
        table.put("About me","Informazioni");
        table.put("A Follow request was sent to {0}","Domanda di seguace inoltrata a {0}");
        table.put("Change Password","Cambia password");
        table.put("Wants to FOLLOW you in Contacts. \nAccept?","Vuole esserti seguace nei contatti.\nAccetti?");
        table.put("Transfers information","Trasferisci informazioni");
        table.put("None","Nessuno");
        table.put("Create a New Group:","Crea un nuovo gruppo:");
        table.put("File transfer not initialized","Trasferimento di file non inizializzato");
        table.put("There is no Log file for this room, enable logging or save the log first","Questo canale non ha file di registrazione, abilitarlo o salvarlo prima di procedere");
        // "(max 50 per line)" is plain text, not a count argument, so it needs no formatting.
        table.put("Too many emoticons! (max 50 per line)","Troppe faccine! (max 50 per linea)");
        table.put("You were kicked from #{0} by {1}","Sei stato sbattuto fuori #{0} da {1}");
        table.put("It will CLOSE when done","Chiudi al termine");
        table.put("Graphic Theme","Tema grafico");
        table.put("Message too short, keep the button pressed while you speak","");
        table.put("Update","Aggiorna la chiave");
        table.put("Send","Invia");
        table.put("Bytes","Byte");
        table.put("Require a password to enter the Room","Richiedi una password per entrare nel canale");
        table.put("Anime","Anime");
        table.put("GarnoNo was NOT able to Update","GarnoNo non era in grado di aggiornamento");
        table.put("Assistance","Contatta l'assistenza");
        table.put("Secure Direct Chat","Chat privata e protetta");
        table.put("Banned:","Bandito:");
        table.put("Lists from other Users","Liste da altri utenti");
        table.put("Sent","Inviato");
        table.put("marked","");
        table.put("Playing Audio recording: {0}","Riproduci a: {0}");
        table.put("Disconnected from Chat. Reconnecting","Disconnesso dalla chat. Riconnessione in corso");
        table.put("Whisper Lock","Impedisci sussurri");
        table.put("Move Group to Botton","Sposta il gruppo in fondo");
        table.put("Can NOT connect to get files from {0}","Connessione non riuscita ai file da {0}");
        table.put("Total lists: {0}   Files: {1} ({2})","Totale : {0}");
        table.put("important","Importanti");
        table.put("Search current users in room for files","Cerca i file tra gli utenti del canale");
        table.put("{0} changes Password to : {1}","{0} cambia la password in: {1}");
        table.put("Copy","Copia");
        table.put("The options available for your favourite rooms can be set from here.","Imposta qui le opzioni disponibili sui tuoi canali preferiti.");
        table.put("Otherwise it will only be shown when there are few messages","In caso contrario, verrà mostrato solo quando ci sono pochi messaggi");
        table.put("You are already Following {0}","Sei già seguace di {0}");
        table.put("Basic Preferences","Preferenze di base");
        table.put("You must be connected to create public rooms","Devi essere connesso per creare canali pubblici");
        table.put("Allow Invites to bypass key","Permetti agli invitati di evitare la chiave");
        table.put("List is taking Too long to render, consider making it Static","Elenco sta prendendo troppo tempo per eseguire il rendering, valutare se renderla statica");
        table.put("game","");
        table.put("Mark as New","Segna come nuovo");
        table.put("Message","Messaggio");
        table.put("Give Helper status","Nomina Aiutante");
        table.put("Send completed Uploads to History","Registra in cronologia gli invii completati");
        table.put("Preserve Online status between sessions","Preservare lo stato online tra le sessioni");
        table.put("Add Room to Favourites","Aggiungi canale ai preferiti");
        table.put("Duplicates","");
        table.put("Log files found:","Trovati {0} file");
        table.put("Remove Alert","Rimuovi allarme");
        table.put("Reconnected to Chat","Riconnesso alla chat");
        table.put("Used on {0}","{0} fa");
        table.put("Transfering to new channel host: {0}","Sto riconnettendo al nuovo canale principale: {0}");
        table.put("Folders","Cartelle");
        table.put("Choose file(s) to Send to {0}","Scegli il/i file da Inviare a {0}");
        // Two spaces after {0} in the key and one in the value; both placeholders are kept.
        table.put("QUEUE: {0}  Files ({1})","In coda: {0} file ({1})");
        table.put("Enter Room's name","Scrivi il nome del canale");
        table.put("New Group's name","Nuovo nome del gruppo");
        // "32kb" and "bytes" are literal text; only {0} is filled.
        table.put("Welcome Message size too large: {0} bytes  (Max: 32kb)","Dimensione del messaggio di benvenuto eccessiva: {0} byte (max: 32kb)");
        table.put("Default Downloads list can NOT be deleted","La lista predefinita degli scaricamenti non si può cancellare");
        table.put("Preview","Anteprima");
        table.put("Data","Dati");
        table.put("From","Da");
        table.put("Error generating key","Errore di generazione della chiave");
        table.put("Date","Data");
        // Plural entry for a user count. Index 0, "1 utente", has no placeholder; index 1, "{0}
        // utenti", has one. For n = 5 pluralEval returns 1, and formatting with 5 gives "5
        // utenti"; for n = 1 the fixed singular text is used.
        table.put("1 User",new String[]{"1 utente","{0} utenti"});
        table.put("Transfers","Trasferimenti");
        table.put("Update is Ready","Aggiorna la chiave");
        table.put("Manage the Key needed to enter your self-hosted private room","Gestisci la chiave indispensabile per entrare nel canale privato autogestito su remoto");
        table.put("Original","Originale");
        table.put("Add Group","Aggiungi gruppo");
        table.put("This channel is hosted by: ","Questo canale è supportato da:");
        table.put("from view","Anteprima");
        table.put("Move Down","Sposta in giù");
        table.put("Stop","");
        table.put("There is no Profile information available for {0}","Non ci sono informazioni disponibili nel profilo di {0}");
        table.put("Size","Dimensione");
        table.put("Sign up with Facebook","");
        table.put("Contact Assistance","Contatta l'assistenza");
        // This key and the similar one ending in "seconds" are separate entries, each with four
        // placeholders kept in order. With 3, 40, 2 and 20 the value reads "Elaborati  3 cartelle
        // (40 file) in 2 minuti (20 file per minuto)".
        table.put("Processed  {0} folders ({1} files) in {2} minutes ({3} files per minute)","Elaborati  {0} cartelle ({1} file) in {2} minuti ({3} file per minuto)");
        table.put("Request to Follow","Chiedi di poter seguire");
        table.put("click to see","clicca per visualizzare");
        table.put("Play voice posts automatically","Imposta automaticamente \"Assente\"");
        table.put("Backup rooms","Backup dei canali");
        table.put("Main tabs at bottom","Schede principali in basso");
        table.put("Button","Pulsante");
        table.put("Show the room I'm in","Mostra la stanza in cui mi trovo");
        table.put("Move Up","Sposta in su");
        table.put("Window group:","Gruppo finestra:");
        table.put("Edit Room in Favourites","Modifica canale nei preferiti");
        table.put("Invalid List Name","Nome di lista non valido");
        table.put("This is where you can set the properties of your public rooms and all the rooms you manage as operator.","Qui puoi stabilire le caratteristiche dei tuoi canali pubblici e di tutti quelli in cui sei operatore.");
        table.put("Default List","Lista predefinita");
        table.put("Clear inactive files","Trova i file");
        table.put("Retrieving room Index information...","Informazioni su {0} in recupero");
        table.put("Add new contact","Aggiungi un nuovo contatto");
        table.put("Cannot access data, you (and the list owner) must keep the chat connection OPEN","");
        table.put("{0} went online!","{0} quando online!");
        table.put("Sofia's Smiles","Le faccine di Sofia");
        table.put("{0} is now preferred to show in Contacts.","{0} adesso è il prescelto da mostrare nei contatti.");
        table.put("Custom Preset saved: {0}","Messaggi personalizzati");
        table.put("Connect to network when program starts","Collegati alla rete quando apri il programma");
        table.put("at","a");
        table.put("drive","unità");
        table.put("Search list","Cerca liste");
        table.put("adult","");
        table.put("You will be able to select a folder in your system to add to your list.\nAll sub-folders below it will be added automatically.","Potrai selezionare una cartella nel tuo sistema e aggiungerla alla tua lista.\nTutte le sue sotto-cartelle saranno automaticamente aggiunte.");
        table.put("POSTED","Inviato");
        table.put("Too Many windows open. CLOSE one first","Troppe finestre aperte. Chiuda uno prima");
        table.put("Close Server","Chiudi il server");
        table.put("List to use in the room:","Lista da usare nel canale:");
        table.put("Enter new Op's nickname","Scrivi il soprannome del nuovo Op");
        table.put("An optional Short name for the room to use in the tabs","Eventuale nome breve del canale, da usare nelle schede");
        table.put("Save the welcome message inmediately","Salva adesso il messaggio di benvenuto");
        table.put("Allow users to invite to other rooms or to post Links to their rooms","Consenti agli utenti l'invito o il riferimento ad altri canali");
        table.put("Select Font","Selezionare font");
        table.put(">> {0} has now Helper status ({1})",">> {0} diventa Aiutante ({1})");
        table.put("Status:","Stato:");
        table.put("e-book","");
        table.put("Add PlayList","Aggiungi alla playlist");
        table.put("Facebook Login","");
        table.put("Moderated","Moderato");
        table.put("Beep when someone types in the room","Fai \"bip\" quando qualcuno scrive nel canale");
        table.put("Play Lists","Playlist");
        table.put(">> {0} tried to kick you from the channel!! - {1}",">> {0} ha provato ad allontanarti dal canale!! - ({1})");
        table.put("Download","Scarica");
        table.put("Queue","Coda");
        table.put("<System>","<Sistema>");
        table.put("Edit Notes","Modifica note");
        table.put("Override colors","Sovrascrivi i colori");
        table.put("Only transfers currently active","Solo i trasferimenti in corso");
        table.put("Processing  {0} folders ({1} files)","Sto elaborando {0} cartelle ({1} file)");
        table.put("Television","Televisione");
        table.put("series","Categorie");
        table.put("File NOT Found","File non trovato");
        table.put("Rename List","Rinomina lista");
        // "$Nick" is not a MessageFormat placeholder. It is copied unchanged, so the token is
        // identical in both texts.
        table.put("You can use $Nick for the user's nickname","Puoi usare $Nick come soprannome dell'utente");
        table.put("Place List alongside files","Ottieni la lista dei file");
        table.put("Edit Custom Messages","Modifica i messaggi personalizzati");
        table.put("Password protect room","Canale protetto da password");
        table.put("Choose a Download Path","Scegli il percorso dove scaricare");
        table.put("Enter Helper's nickname","Scrivi il soprannome del nuovo Aiutante");
        table.put("and {0} other(s)","e {0} altri");
        table.put("Locate","Individua");
        table.put("Index","");
        table.put("Use $Nick to represent the selected user's nickname","Usa $Nick per rappresentare il soprannome dell'utente selezionato");
        table.put("Remove Helper status from the selected user","Togli lo stato di Aiutante all'utente selezionato");
        table.put("{0} selected elements","{0} elementi selezionati");
        table.put("Update in progress","Aggiornamento in corso");
        table.put("Processed  {0} folders ({1} files) in {2} seconds ({3} files per second)","Elaborati  {0} cartelle ({1} file) in {2} secondi ({3} file per secondo)");
        table.put("List","Elenco");
        table.put("Classic Set","Insieme classico");
        table.put("Override","Sovrascrivi");
        table.put("image","");
        table.put("Searches","Ricerche");
        table.put("Open List","Apri lista");
        table.put("Delete Log","Cancella registrazione");
        table.put("P2P: Limited connectivity","P2P: connettività limitata");
        table.put("Are you sure that you want to delete this log permanently?","Sei certo di voler cancellare questa registrazione per sempre?");
        table.put("Browse All Joined Rooms","Entra adesso nel canale");
        table.put("All Joined rooms","Entra adesso nel canale");
        table.put("Room's Name :","Scrivi il nome del canale");
        table.put("No files to show","Nessun file da visualizzare");
        table.put("Always grant a slot in my server","Garantisci sempre uno slot nel mio server");
        table.put("Delete selected conversations","Cancella le conversazioni selezionate");
        table.put("Kids stuff","Per bambini");
        table.put("You Have Mail!","C\u0384è posta per te!");
        table.put("Waiting for List to Start","In attesa di lista a Start");
        table.put("Delete Message","Cancella messaggio");
        table.put("Rating","In partenza");
        table.put("List must be created with Checksum to find duplicates","Elenco deve essere creato con Checksum per individuare duplicati");
        table.put("Start Norlenix on system start","Lancia Norlenix all'avvio di Windows");
        table.put("Not Enough Lists to create Multi-List","");
        table.put("Do you want to give {0} stars to {1}?","Vuoi dare {0} stelle a {1}?");
        table.put("Wanted","");
        table.put("{0} invited you to a Private Chat","{0} ti invita in una chat privata\nAccetti?");
        table.put("Language","Linguaggio");
        table.put("Open all windows in Group","Apri tutte le finestre nel gruppo");
        table.put("Rainbow","Arcobaleno");
        table.put("Retrieving node data...","Dati di accesso in acquisizione...");
        table.put(">> {0} was UNGAGGED by {1}","{0} ha il bavaglio rimosso da {1}");
        table.put("Preferences","Preferenze");
        table.put("Room","Canale");
        table.put("Speed","Velocità");
        table.put("List Render Complete","Elenca la completa raffigurazione");
        table.put("Post hidden from {0}- click so see","");
        table.put("Checksum enabled","Calcolo del checksum");
        table.put("Post","Nuovo");
        table.put("Select Media Type","Seleziona il tipo di multimedia");
        table.put("Delete PlayList","Cancella playlist");
        table.put("Show/Hide the folder tree","Attiva/Disattiva l'albero cartelle");
        table.put("Total: {0}","Totale: {0}");
        table.put("{0} has accepted your request to be added in your Friends list","{0} ha accettato di essere aggiunto alla tua lista di amici");
        table.put("Max Download Speed","Max velocità in scaricamento");
        table.put("Delete List","Cancella lista");
        table.put("Take Op status","Declassa Operatore");
        table.put("Custom icons","Icone personalizzate");
        table.put("A Self-hosted, encrypted, P2P Chat","Una chat P2P remota, autogestita e cifrata");
        table.put("Loading...","Caricamento in corso...");
        table.put("This will only read FT log files","Questo leggerà solo i file di registrazione di FT");
        // The value uses typographic double quotes inside the Java string. They need no escaping
        // because they are not the ASCII quote character.
        table.put("Please don't type so fast. That is flooding!","Per favore non scrivere così veloce. Questo è “flooding”!");
        // Doubled apostrophe again: formatted with "X" it gives ">> X ha cambiato l'aspetto del
        // canale".
        table.put(">> {0} changed the aspect of the channel",">> {0} ha cambiato l''aspetto del canale");
        table.put("{0}  Rooms","{0} canali");
        table.put("We have a Valid key for #{0}.  See the room in Favourites","Abbiamo una chiave valida per #{0}. Vedi il canale nei preferiti");
        table.put("You already rated {0} today","Noi abbiamo già: {0}");
        table.put("Alias:","Secondo nome:");
        table.put("Remove Operator status to the selected user","Togli lo stato di Operatore all'utente selezionato");
        table.put("Entering the chat.  Your host is {0}","Accesso alla chat. Il tuo host è {0}");
        table.put("Files being downloaded","File in scaricamento");
        table.put("Remove","Rimuovi");
        table.put("Save Queue","Salva coda");
        table.put("Save changes","Salva le modifiche");
        table.put("All rooms","Tutti i canali");
        table.put("Allow invites or links to other rooms","Ammetti inviti o riferimenti ad altri canali");
        table.put("Current password is incorrect","L'attuale password è sbagliata");
        table.put("Error connecting to the Registration server, please try later.","Errore di connessione al server di registrazione, riprova più tardi.");
        table.put("Previous Result","Risultato precedente");
        table.put("Banned","Espulsi");
        table.put("Find Original","Amico online");
        table.put("GarnoNo is updating to the latest available version","GarnoNo è l'aggiornamento all'ultima versione disponibile");
        table.put("Timeout waiting for upload to finish","Timeout in attesa di fine caricamento");
        table.put("Private","Chat privata");
        table.put("soundtrack","");
        table.put("Create New List","Crea una nuova lista");
        // Parenthesised note with spaces inside the brackets of the key. The value closes them up,
        // but lookup still needs the spaced key.
        table.put("( 0 is maximum )","(0 è il massimo)");
        table.put("Room content Index for All Joined Rooms","Cerca canali");
        table.put("Messages","Messaggi");
        table.put("Actions","Azioni");
        table.put("Open My Rooms","Apri i miei canali");
        table.put("Assign Group","Assegna gruppo");
        table.put("Disconnected","Disconnesso");
        table.put("Retrieving information for {0}","Informazioni su {0} in recupero");
        table.put("To use it select Override in the context menu over the chat","Per usarlo seleziona Sovrascrivi nel menu contestuale alla chat");
        table.put("Ready","Pronto");
        table.put("Searching...","Ricerca in corso...");
        table.put("User List priority:","Priorità lista utente:");
        table.put("A valid MEDIA URL must be provided","Va fornita una valida URL multimediale");
        table.put("Welcome message Text","Testo del messaggio di benvenuto");
        table.put("Not searching Dynamic lists","Non ricerca elenchi dinamici");
        table.put("Create a new public Room, if you have permission to do so","Crea un nuovo canale pubblico, se hai il permesso di farlo");
        table.put("Can NOT connect to get the List","Non riesco a collegarmi per prendere la lista");
        table.put("Move Group to Top","Sposta il gruppo in cima");
        table.put("Unlock Whisper","Permetti sussurri");
        table.put("Advanced","Avanzate");
        table.put("Error installing SOUNDs Pack: {0}","Errore installando il gruppo di suoni: {0}");
        table.put("Cancel","Annulla");
        table.put("Browse room's content Index","");
        table.put("Upload","Invio");
        table.put("Hide empty rooms","Nascondi gli altri gruppi");
        table.put("Advanced Preferences","Preferenze avanzate");
        table.put("Queued","In attesa");
        table.put("Log File","File");
        table.put("Folder","Cartella");
        table.put(">>>>> Arrived: {0}",">>>>> Arrivati: {0}");
        table.put("View all New Files","Mostra tutti i file nuovi");
        table.put("Choose a networked share","Scegli quale cartella condividere");
        table.put("Override room colors initially","Sovrascrivi i colori");
        table.put("My Rooms","I miei canali");
        table.put("This room does NOT allow Logging.","La registrazione è VIETATA in questo canale.");
        table.put("urgent","");
        table.put("You must be connected to the network","Devi essere connesso alla reta");
        table.put("You can Optionally provide a short description of the contents of your list.","");
        table.put("Creating file tree","In preparazione l'albero dei file");
        table.put("Edit PlayList","Modifica playlist");
        table.put("Edit Contact","Modifica contatto");
        table.put("Cancel Search","Annulla ricerca");
        table.put("Tools","Strumenti");
        table.put("Can't continue transfer","Non posso continuare a trasferire");
        table.put("Uploading: {0} {1} at {2}","Caricando: {0} {1} alle {2}");
        table.put("Create subfolders for users","Crea sottocartelle per gli utenti");
        table.put("Too many Lines !","Troppe linee!");
        table.put("If not selected, users will not be able to Log the room or use the Copy command","Se non selezionato, gli utenti non potranno registrare o copiare il canale");
        table.put("Italic","Corsivo");
        table.put("Downloads","Scaricamenti");
        table.put("Enter Message","Scrivi il messaggio");
        table.put("Hide Tab names when not selected","");
        table.put("Show Joins","Mostra accessi");
        table.put("NEW","Nuovo");
        table.put("Install Now","Installa Ora");
        table.put("Check to have this list be sent if there is no other defined in room or user.","Spunta per inviare questa lista quando canale o utente non dispongano diversamente.");
        table.put(">> {0} is now Banned from the channel ({1})",">> {0} è stato bandito dal canale ({1})");
        table.put("Owner:","Proprietario:");
        table.put("radio","Radio");
        table.put("Files Served","Chiudi il server");
        table.put("List contains NO new Files","");
        table.put("Download as Folder","Scarica come cartella");
        table.put("manga","");
        table.put("Room is already being logged.  Open the Log in the Chat Menu or use 'View Log' from this menu","Il canale è già sotto registrazione. Aprila dal Menu Chat o usa \"Vedi registrazione\" da questo menu");
        table.put("Bonus Set","Insieme premio");
        table.put("Norlenix Logs","Registrazioni di Norlenix");
        table.put("Add a PUBLIC! room manually to Favourites","Aggiungi manualmente un canale pubblico ai preferiti");
        table.put("Delete: File NOT found: {0}","File da cancellare non trovato: {0}");
        table.put("Make font larger or smaller","Usa caratteri più grandi o più piccoli");
        table.put("Play sound alert when mentioned in room","");
        table.put("Accept","Accetta");
        table.put("Safe rooms","Canali protetti");
        table.put("Exit Program","Chiudi programma");
        table.put("Received","Ricevute");
        table.put("Auto Hide Emoticons window on Select","Auto-nascondi la finestra con le faccine");
        table.put("Save Selection","Salva la selezione");
        table.put("Submit a suggestion or Bug report","Sottoponi un suggerimento o riporta un errore");
        table.put("Click to ask permission to know when they connect or change state","Clicca per chiedere il permesso di sapere quando sono collegati o cambiano di stato");
        table.put("Queue:","Coda:");
        table.put("Calculate Checksum for files","Calcolo del checksum");
        table.put("Are you sure that you want to delete this room permanently?","Sei certo di volere rimuovere questo canale per sempre?");
        table.put("EDITED","Modificato");
        table.put("Ping","Ping");
        table.put("#{0} was CLOSED by {1}","#{0} è stato CHIUSO da {1}");
        table.put("You must select at least 2 Lists","Devi selezionare almeno 2 liste");
        table.put("Save","Salva");
        table.put("{0} sent you a File: {1} ({2})","");
        table.put("View all your Favourite publications","Mostra tutte le tue pubblicazioni preferite");
        table.put("Add room to Favourites","Aggiungi canale a preferiti");
        // Runs of two and three spaces separate the four placeholders in both key and value, so
        // column-like spacing survives translation.
        table.put("{0}  Elements ({1})   Total: {2} ({3})","{0} Elementi ({1})   Totale: {2} ({3})");
        table.put("Errored transfers","Trasferimenti con errori");
        table.put("{0} is still in progress, Abort first to delete","{0} tuttora in corso, interrompi prima di cancellare");
        table.put("Message posted","Messaggio inviato");
        table.put("Add New Custom Emoticon","Aggiungi una nuova faccina personalizzata");
        table.put("Find duplicates","Trova duplicati");
        table.put("Queue has been Saved for {0}","La coda per {0} è stata salvata");
        table.put("Welcome Message","Messaggio di benvenuto");
        table.put("Error while Updating","Errore aggiornando la chiave");
        table.put("Multi-List created with {0} Lists","");
        table.put("Clear","Pulisci");
        table.put("You can have as many folders as you want for your list.  They can be in different drives also.","Puoi mettere nella tua lista tutte le cartelle che vuoi, persino se provengono da unità diverse.");
        table.put("Enable Profile","");
        table.put("of","di");
        table.put("You Must give it a name","Devi assegnargli un nome");
        table.put("Past Notifications ({0})","Notifiche");
        table.put("Verify e-mail:","Verifica e-mail:");
        table.put("Disconnected from Network.  Opening Messages","Disconnesso dal network. Apro i messaggi");
        table.put("{0} is preferred to show contacts.","{0} è preferito per visualizzare i contatti.");
        table.put("Timeout sending File","Timeout inviando il file");
        table.put("Minimize All","Riduci tutto a icona");
        table.put("Error","Errore");
        table.put("New Files","Nuovi file");
        table.put("{0} is following you in Contacts","{0} adesso è il prescelto da mostrare nei contatti.");
        // Same MessageFormat quoting as the kick-reason prompt: "X: Motivare l'espulsione" after
        // formatting.
        table.put("{0}: Enter BAN reason","{0}: Motivare l''espulsione");
        table.put("1 day","1 giorno");
        table.put("Searching ALL Logs","In ricerca");
        table.put("Please select a network shared folder","Si prega di selezionare una cartella di rete condivisa");
        table.put("Error connecting to {0}","Errore di connessione a {0}");
        table.put("Allow Guestbook","Richiesta per seguire:");
        table.put("You must enter a recipient","Devi inserire un destinatario");
        table.put("Name of the List","Nome della lista");
        table.put("Can NOT connect to get the file","Non riesco a collegarmi per prendere il file");
        table.put("Completed","Finiti");
        table.put("Refreshing room users","Ricontrolla gli utenti nel canale");
        table.put("Cannot write in the Download folder","Cartella di scaricamento inaccessibile in scrittura");
        table.put("anime","Anime");
        table.put("Resume","Riprendi");
        table.put("You must be connected to delete public rooms","Devi essere connesso per rimuovere canali pubblici");
        table.put("Re-send Registration e-mail","Re-invia l\u0384e-mail di registrazione");
        table.put("Create!","Crea!");
        table.put("Archive","Archivio");
        table.put("Delete selected","Cancella selezionati");
        table.put("Busy","Occupato");
        table.put("Delete a folder","Cancella una cartella");
        table.put("in {0} messages ({1} comments)","in {0} messaggi ({1} commenti)");
        table.put("History","Storia");
        table.put("Searching for \"{0}\" in #{1}","Sto cercando \"{0}\" in #{1}");
        table.put("Playlist","Playlist");
        table.put("File Sharing","Condivisione di file");
        table.put("You have been Kicked from the Server","Sei stato sbattuto fuori del server.");
        table.put("Save Log","Salva registrazione");
        table.put("Resuming","In ripresa");
        table.put("Log this room","Registra questo canale");
        table.put("View Profile","Vedi registrazione");
        table.put("{0} offered you a File: {1} ({2})","");
        table.put("Enter the Media's name :","Scrivi il nome del file multimediale");
        table.put("Categories","Categorie");
        table.put("Guestbook","");
        table.put("Default values will be restored when you open transfers again","I parametri originali saranno ripristinati alla riapertura dei traferimenti");
        table.put("User Interface","Interfaccia utente");
        table.put("Whisper Lock Released.  Press ESC to clear input line","Blocco dei sussurri rimosso.  Premi ESC per cancellare la linea in input");
        table.put("Filename","Nome del file");
        table.put("Close Room","Chiudi canale");
        table.put("Download To","Scarica verso");
        table.put("Last Seen","Ultima vista");
        table.put("Float","Fluttua");
        table.put("Make Default","Marca questa lista come predefinita");
        table.put("File arriving:","File in arrivo:");
        table.put("Message purged:  from {0}   (by {1})","Messaggi eliminati: in {0} (da {1})");
        table.put("Expand","Espandi");
        table.put("Starting","In partenza");
        table.put("Close","Chiudi");
        table.put("To include new people but allow older key to work","Per includere nuove persone consentendo a una chiave più vecchia di funzionare ancora");
        table.put("Retry","Ritenta");
        table.put("Key","Chiave");
        table.put("Enter the Audio name","Scrivi il nome del file multimediale");
        table.put("Key for #{0}  copied to clipboard","Chiave per #{0} copiata negli appunti");
        table.put("archives","Archivio");
        table.put("Kick","Allontana");
        table.put("Save as Preset","Salva preimpostazioni");
        table.put("Disable ALL Sounds","Disabilita TUTTI i suoni");
        table.put("No Group","Nessun gruppo");
        table.put("Recently completed transfers","Trasferimenti completati di recente");
        table.put("Enter the New Icon's name","Scrivi il nome del nuovo gruppo");
        table.put("They help categorize and filter your content. Use preferably the suggested tags.","");
        table.put("{0} Played SOUND: {1}","{0} ha suonato: {1}");
        table.put("Downloading List: {0}","In arrivo");
        table.put("You must provide a valid Image URL","Devi fornire l'URL a un'immagine valida");
        table.put("File {0} was not FOUND on your computer","File {0} non TROVATO sul tuo computer");
        table.put("Edit Message","Modifica il messaggio");
        table.put("Download the selected file or folder","Scarica il file o la cartella selezionato");
        table.put("audio","Audio");
        table.put("Files","File");
        table.put("{0} was Saved","#{0} è stato ripristinato");
        table.put("Local port {0} is accesible from the outside","La porta locale {0} è accessibile dall'esterno");
        table.put("Make Default List","Marca questa lista come predefinita");
        table.put("Notice:","Avviso:");
        table.put("Progress","Avanzamento");
        table.put("{0} Posted a COMMENT in the wall","{0} ha pubblicato un commento in bacheca");
        table.put("Recordings","");
        table.put("Rooms","Canali");
        table.put("Hide Post","Nascondi posta");
        table.put("Contacts","Contatti");
        table.put("Click to see","Clicca per visualizzare");
        table.put("List is Busy now: {0}","Elenco è occupato ora: {0}");
        table.put("Copy Room Link","Copia il collegamento");
        table.put("Sound Alert sent to {0}","Suono di allerta inviato a {0}");
        table.put("Playlist name cannot be empty","Il nome della playlist non può essere vuoto");
        table.put("Username:","Utente:");
        table.put("Select the files list that will be served in this room","Seleziona la lista dei file da servire in questo canale");
        table.put("tv","");
        table.put("Create a new Files List to share your files with your friends and the Community.\nYou may create as many lists as you want to share in different rooms, for single users or contact groups.","Crea una nuova lista di file da condividere con i tuoi amici e con la comunità.\nPuoi fare tutte le liste che vuoi, riservandole ai canali, agli utenti e ai gruppi di contatti che desideri.");
        table.put("Remove Group","Rimuovi il gruppo");
        table.put("Float List","Lista Norlenix");
        table.put("Rename PlayList","Rinomina playlist");
        table.put("Name","Nome");
        table.put("Search results arrived for:","Ci sono i risultati della ricerca di:");
        table.put("Sounds","Suoni");
        table.put("Enter Multi-List's name","Modifica il nome delle liste");
        // The longest key: five lines joined with \n. The caller's text must reproduce every line
        // break and space to match. The value has its own line breaks at different points, which
        // does not affect lookup.
        table.put("If not cached, all list are created dynamically when requested. While this is great to \nkeep your lists always updated, it is not ideal in many cases.  If you have a large list with\n over 10k files, creating it every time will hinder performance and eat your resources.\nThus, in some cases it is better to have it created just once and update it manually\n(by Refreshing it) as needed.","Se non in cache, tutte le liste sono create dinamicamente su richiesta. Mentre questo è perfetto \nper avere gli elenchi sempre aggiornati, non è l'ideale in molti casi. Quando si ha un grosso \nelenco di molte migliaia di file, ricrearlo a ogni richiesta impegnerà troppe risorse e le prestazioni \ncrolleranno. Così, in alcuni casi è meglio crearlo solo una volta e poi aggiornarlo (tramite modifica \ne salvataggio) solo quando necessario.");
        table.put("Folders :","Cartelle:");
        table.put("Current password does not Match","La password attuale non corrisponde");
        table.put("List to send:","Lista da inviare:");
        table.put("You must be Connected to ENTER #{0}","Devi essere connesso per entrare in #{0}");
        table.put("Discard","Annulla");
        table.put("Gag","Imbavagliato");
        table.put("Cartoons","Cartoni");
        table.put("Choose File(s) to Send to {0}","Scegli il/i file da inviare a {0}");
        table.put(">>{0} has now Operator status ({1})",">>{0} diventa Operatore ({1})");
        table.put("Queued ({0})","In coda ({0})");
        table.put("Games","Giochi");
        table.put("Clear all","Pulisci tutto");
        table.put("Elapsed","Durato");
        table.put("General","Generali");
        table.put("Bold","Grassetto");
        table.put("Save Emoticon","Salva la faccina");
        table.put("All recent transfers","Tutti i trasferimenti recenti");
        table.put("System Message","Messaggio di sistema");
        table.put("Ignore User","Ignora utente");
        table.put("Installed SOUNDs Pack: {0}","Installato il gruppo di suoni: {0}");
        table.put("Just now","poco fa");
        table.put("Generate a Key first","Prima genera una chiave");
        table.put("Default List: {0} does not exist, assign a new one.  Using Downloads list instead","Lista predefinita: {0} non esiste, assegnarne una nuova. Al posto verrà usata la lista Scaricamenti");
        table.put("Served files:","Trova i file");
        table.put("Clear Queue","Cancella coda");
        table.put("Properties","Proprietà");
        table.put("Tags :","");
        table.put("Whisper","Sussurra");
        table.put("Next Result","Risultato successivo");
        table.put("Norlenix needs to be re-installed!","Norlenix deve essere re-installato!");
        table.put("Always Allow invites","Consenti sempre gli inviti");
        table.put("{0} was requested permission to follow\nYou will be notified if you are allowed.","Inoltrata a {0} la richiesta di essere seguace\nSarai informato se te lo permette.");
        table.put("Auto Float","Auto-flottante");
        table.put("You are using the Latest version of the program","Si utilizza l'ultima versione del programma");
        table.put("Private Messages","Messaggi privati");
        table.put("<<<<< Left: {0}","<<<<< Esce: {0}");
        table.put("There was a problem when inviting {0} to join #{1}","C\u0384è stato un problema invitando {0} in #{1}");
        table.put("Filtered","File");
        table.put("Are you sure you want to Delete {0} from disk?","Sei sicuro di volere rimuovere {0} dal disco?");
        table.put("Recently used","Usato di recente");
        table.put("click to download","clicca per scaricare");
        table.put("View","Visualizza");
        table.put("Kick and Ban","Allontana ed espelli");
        table.put("Save conversation: Choose a filename and location","Salva la conversazione: scegli ");
        table.put("Keep here any data about this item","Conserva qui qualsiasi dato relativo a questo elemento");
        table.put("Icon:","Icon");
        table.put("Please don't send so many files at the same time","Per favore non inviare così tanti file contemporaneamente");
        table.put("ratings: {0},  mine: {1}","Riproduci a: {0}");
        table.put("Idle:","");
        table.put("Transfer Ownership","Titolare del trasferimento");
        table.put("Saving log  of #{0} with {1} user(s) at {2}","Salvataggio in corso della registrazione di #{0} con {1} utenti a {2}");
        table.put("Operators:","Operatori:");
        table.put("Add Emoticon","Aggiungi faccina");
        table.put("Reply:","Rispondi:");
        table.put("Link to {0} copied to Clipboard","Collegamento a {0} copiato negli appunti");
        table.put("It will store the cached list above the first shared folder.\nSo you can open it when the media is present\nand it will NOT appear on the Lists sidebar.","");
        table.put("software","Software");
        table.put("Re-entered password does not match!","La password reinserita non corrisponde!");
        table.put("{0} Files found","Trovati {0} file");
        table.put("Preferences have been saved","Le Preferenze sono state salvate");
        table.put("Stopped log of #{0} at {1}","Fine registrazione di #{0} {1}");
        table.put("Version:","Permessi:");
        table.put("Copy To","Copia in");
        table.put(">>> {0} is Back",">>> {0} è tornato");
        table.put("Security","Sicurezza");
        table.put("Slots:","Slot");
        table.put("Away","Assente");
        table.put("seconds","secondi");
        table.put("Lists","Liste");
        table.put("Checksum","Calcolo del checksum");
        table.put("List already exists","Icona {0} esiste già");
        table.put("{0} was added to FAVOURITES","{0} aggiunto/i ai preferiti");
        table.put("Search results","Risultati della ricerca");
        table.put("Invalid Wall Name: {0}","Nome di bacheca non valido: {0}");
        table.put("{0} was invited to join #{1}","{0} è stato invitato in #{1}");
        table.put("Ignored","Ignorati");
        table.put("Give your list a significant name that reflects the contents of your list.\nYou don't need to include your user name in there as the system will do it for you.","Chiama la tua lista con un nome espressivo che ne rifletta i contenuti.\nNon hai bisogno di mettere il tuo nome utente perché il sistema lo farà per te.");
        table.put("Messages: {0}","Messaggi: {0}");
        table.put("Basic Set","Insieme base");
        table.put("{0} changes Topic to : {1}","{0} cambia l\u0384argomento in: {1}");
        table.put("Join Selected Room  (will open the message wall if room not available)","Accedi al canale selezionato (se non è possibile, ne aprirò la bacheca dei messaggi)");
        table.put("Description (optional) :","Descrizione (opzionale):");
        table.put("Send File(s)","Invia file");
        table.put("Clear Completed","Cancella i completi");
        table.put("Some lists must be openned at least once to get meta data","");
        table.put("Delete Room","Cancella canale");
        table.put("Show Room in Contacts","Mostra il canale nei contatti");
        table.put("Click to Lock/Unlock rooms that might  not be suitable for children","Clicca per (s)bloccare i canali potenzialmente inadatti ai bambini");
        table.put("You must be connected to change password","Devi essere connesso per cambiare password");
        table.put("Follow request:","Richiesta per seguire:");
        table.put(">> {0} tried to deop the owner ({1}) in their channel!!",">> {0} ha provato a esautorare il Proprietario ({1}) del canale!!");
        table.put("Show","Visualizza");
        table.put("Enter Current password","Inserisci la password attuale");
        table.put("Display Files served","");
        table.put("If checked, users will be able to invite others to the room, even if they don't have the key","Se spuntato, gli utenti potranno invitare nel canale anche chi non ne ha la chiave");
        table.put("Description","Descrzione");
        table.put("Large","Grande");
        table.put("The key generated will only allow to enter the existing operators and helpers of the room","La chiave creata consentirà di inserire i soli operatori e aiutanti del canale");
        table.put("More","Ancora");
        table.put("Delete this conversation","Cancella questa conversazione");
        table.put("Queue empty","Coda vuota");
        table.put("Chat","Chat");
        table.put("Line too long !","Linea troppo lunga!");
        table.put("Restore last selected Chat when closing a Tab","");
        table.put("Sure to CLOSE {0} ?","Sicuro di chiudere {0} ?");
        table.put("Username too large.  Max 25 characters","Nome utente troppo lungo. 25 caratteri max");
        table.put("Paste here the room Key","Incolla qui la chiave del canale");
        table.put("Clear status line","Azzera la situazione cronologica");
        table.put("User {0} is an Operator","Utente {0} è un operatore");
        table.put("I am here!","Sono qua!");
        table.put("Following","Sta seguendo");
        table.put("Radio","Radio");
        table.put("Files being sent","File in invio");
        table.put("Reset columns","Resetta le colonne");
        table.put("Enter your image's name (optional):","Scrivi il nome della tua immagine (opzionale):");
        table.put("Clear Errored","Cancella gli errati");
        table.put("Login to Norlenix","Accedi a Norlenix");
        table.put("Invites you to join:\n #{0} \n.   Accept?","Ti invita a entrare:\n #{0} \n.   Accetti?");
        table.put("Play","Riproduci");
        table.put("Connected: {0}","Connesso: {0}");
        table.put("Create Public room","Crea un canale pubblico");
        table.put("Enter this Room's secure key","Immetti la chiave di sicurezza del canale");
        table.put("You wrote on {0}'s Guestbook","Richiesta per seguire:");
        table.put("Don't ask again","Non chiedere di nuovo");
        table.put("Move selected shares DOWN","");
        table.put("Online","Online");
        table.put("Join the room now","Entra adesso nel canale");
        table.put("Rainbow effect: You must select some text first","Effetto arcobaleno: prima seleziona un testo");
        table.put("E-mail was sent to RESET the password","Inviata e-mail di RESET della password");
        table.put("Chat Beep","Bip in chap");
        table.put("Adult Room","Canali per adulti");
        table.put("New Message","Nuovo messaggio");
        table.put("Search conversations","Salva la registrazione della conversazione");
        table.put("{0} ago","{0} fa");
        table.put("{0}  Search Results arrived ({1})   Total: {2} ({3})","{0} Elementi ({1})   Totale: {2} ({3})");
        table.put("{0} gave you a {1} stars Rating","");
        // Plural entry. With n = 0, pluralEval returns 1, giving "Hai {0} notifiche", which
        // formats to "Hai 0 notifiche"; with n = 1 the fixed "Hai una notifica" is used.
        table.put("You have 1 Notification",new String[]{"Hai una notifica","Hai {0} notifiche"});
        table.put("Key Error","Errore di chiave");
        table.put("UPLOAD","Invio");
        table.put("Errored","Errati");
        table.put("Clear status history","Azzera la situazione cronologica");
        table.put("Click to open transfers window","Clicca per aprire la finestra sui trasferimenti");
        table.put("Update Key","Aggiorna la chiave");
        table.put("Sports","Sport");
        table.put("Blink only if my nickname is typed","Lampeggia solo se il mio nick viene digitato");
        table.put("Tasks","Lavori");
        table.put("Used {0} ago","{0} fa");
        table.put("Allow Activity Blinking on all Rooms","Consenti il lampeggiamento in tutti i canali");
        table.put("{0} does not have a Profile available","");
        table.put("Error scanning: {0}. {1}","Errore di scansione: {0}. {1}");
        table.put("Romance","Romanzo");
        table.put("GarnoNo was Updated Successfully","GarnoNo è stato aggiornato con successo");
        table.put("Enter current Password to UNLOCK","Per SBLOCCARE, digitare la password che blocca");
        table.put("Aborted","Interrotto");
        // The "=" signs and parentheses are plain text, and the value keeps the same layout.
        table.put("(0 = no limit, empty=use default)","(0 = nessun limite, vuoto=usa predefinito)");
        table.put("Active","Attivi");
        table.put("System Messages","Messaggi di sistema");
        table.put("You Must select a Media type","Devi selezionare un tipo multimediale");
        // Three spaces between {0} and {1} in both key and value; two placeholders.
        table.put("Files UL: {0}   {1}","Invii file: {0}   {1}");
        table.put("save voice post","");
        table.put("We already have custom icon: {0}","Abbiamo già l\u0384icona personalizzata: {0}");
        table.put("Invitation:","Invito:");
        table.put("Software","Software");
        table.put("All messages and comments will need to be approved first by any admin.","Tutti i messaggi e i commenti dovranno essere preventivamente approvati da un operatore.");
        table.put("View Details","Mostra tutti i file nuovi");
        table.put("Allow Log or Copy room contents","Permetti di registrare o copiare il canale");
        table.put("Notifications","Notifiche");
        table.put("Port check","Verifica la porta");
        table.put("Cache List","Metti la lista in cache");
        table.put("Select groups for the contact:","Scegli i gruppi per il contatto:");
        table.put("Basic","Basilare");
        table.put("Request to follow","Domanda per fare da seguace");
        table.put("User","Utente");
        table.put("Font settings","Caratteri");
        table.put("Category","Categoria");
        table.put("Collapse All","");
        table.put("Uploads","Invio");
        table.put("You need to SELECT something first","Prima devi selezionare qualcosa");
        table.put("Invite to Room","Invita nel canale");
        table.put("All fields must be filled","Tutti i campi vanno riempiti");
        table.put("Profile:","Totale file");
        table.put("You are not accesible from the outside using port {0}. This can limit some functions in Norlenix","Non è possibile accedere dall\u0384esterno usando la porta {0}. Questo può limitare alcune funzionalità di Norlenix");
        table.put("Use as Template for Private Chats","Usa come modello per le chat private");
        table.put("Retype NEW password","Ridigita la nuova password");
        table.put("Welcome Text that will display to every user joining the room.","Testo di benvenuto che verrà mostrato a ogni utente che entra nel canale");
        table.put("Default Text color","Colore predefinito del testo");
        table.put("Give an Alias for the selected File Share","Passa il tuo canale all'Operatore selezionato");
        table.put("Create Private room","Crea un canale privato");
        table.put("Incomplete","Incompleto");
        // Plural entry without a placeholder. Both forms are complete texts, and the count only
        // selects one of them: index 0 for n = 1 and index 1 otherwise.
        table.put("sent you a Message",new String[]{"ti ha inviato un messaggio","ti hanno inviato un messaggio"});
        table.put("Restore Room","Ripristina il canale");
        table.put("You are not allowed to create more rooms","Non puoi prendermi i file restando fuori dai canali");
        table.put("Change","Cambia");
        table.put("Indexes","");
        table.put("#{0}  was restored","#{0} è stato ripristinato");
        table.put("Newbies Support Center","Centro di assistenza per nuovi arrivati");
        table.put("Proccesing:  {0} folders,  {1} files","In elaborazione: {0} cartelle, {1} file");
        table.put("Total","Totale");
        table.put("Save password","Salva password");
        table.put("File from {0}","File da {0}");
        table.put("Select colors and font","Seleziona colori e font:");
        // Plural entry whose forms both start with {0}. pluralEval picks the verb form by count,
        // and the caller then fills {0}; for n = 2, index 1, "{0} sono stati invitati ...", is
        // used.
        table.put("{0} was invited to Chat Privately with us",new String[]{"{0} è stato invitato a chattare in privato con noi","{0} sono stati invitati a chattare in privato con noi"});
        table.put(">> {0} sets mode to : {1}",">> {0} imposta l\u0384attributo in: {1}");
        // Last entry. After it init returns, and the map holds every key put above.
        table.put("Queue: {0}","In coda: {0}");
    }


    /**
     * Called by ResourceBundle.getObject and the methods built on it. It returns the key itself
     * whenever the entry is absent or blank, so it never returns null for a non-null msgid. As a
     * result getObject never reaches the parent bundle and never throws MissingResourceException
     * for this bundle. Example: "Tags" maps to "", so the caller gets "Tags" back; "Zzz" is not in
     * the map and also comes back unchanged.
     */
    @Override public Object handleGetObject(String msgid) throws MissingResourceException {
        // Yields null for an absent key, "" for an untranslated key and a String[] for plural
        // entries.
        Object retval = table.get(msgid);
        // The blank test calls toString() on whatever was stored. For a String that is the text
        // itself; for a String[] it is the array's identity string, which is never empty, so
        // plural arrays come back as arrays. getString on a plural key fails with
        // ClassCastException from its String cast, while getObject, getStringArray or lookup
        // return the array. A null msgid makes table.get return null, and that null is returned.
        return retval != null && !retval.toString().isEmpty() ? retval : msgid;
    }

    /**
     * Lists every key of the shared map, including the empty header key and keys whose value is
     * blank. ResourceBundle.keySet and containsKey build on this list. Since handleGetObject
     * answers every listed key, all of them count as present, while strings not in the map make
     * containsKey false even though handleGetObject would still echo them back.
     */
    @Override public Enumeration getKeys() {
        // The iterator reads the live key set, in HashMap's unspecified order. Constructing
        // another instance while this enumeration is in use only replaces values for existing
        // keys, which HashMap does not count as a structural change, so the iteration is not
        // invalidated by that.
        final Iterator<String> it = table.keySet().iterator();
        // Raw Enumeration adapter. Each method forwards to the iterator, so calling nextElement
        // past the end throws NoSuchElementException from Iterator.next.
        return new Enumeration() {
            @Override public boolean hasMoreElements() { return it.hasNext(); }
            // Elements are the String keys, typed as Object by the raw Enumeration, so callers
            // cast them.
            @Override public Object nextElement() { return it.next(); }
        };
    }

    /**
     * Unlike handleGetObject, returns the raw entry with no fallback: null when the key is absent,
     * "" when it is present but untranslated, and a String[] for plural entries. This lets a
     * caller tell a missing translation from text that merely equals the English. Example:
     * lookup("Tags") returns "" while getObject("Tags") returns "Tags".
     */
    public Object lookup(String msgid) { return table.get(msgid); }

    /**
     * Maps a count to an index into a two-element plural array, following the header rule
     * plural=(n != 1): n = 1 gives 0, and any other n, including 0 and negatives, gives 1.
     * Example: for "1 User" with n = 5, index 1 selects "{0} utenti"; with n = 1, index 0 selects
     * "1 utente". It is static, so no instance is needed, and it returns a long that callers must
     * cast to int before indexing.
     */
    public static long pluralEval(long n) {
        if ((n == 1))
            return 0L;
        else
            return 1L;
    }

    /**
     * Exposes the protected parent field, which ResourceBundle.getBundle sets through setParent
     * when it chains bundles; it stays null until something sets it. Because handleGetObject
     * answers every non-null key, getObject on this bundle never consults the parent, so a caller
     * wanting the parent's text must query the returned bundle directly.
     */
    public ResourceBundle getParent() { return parent; }

}
