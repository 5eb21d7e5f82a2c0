// Stand-in of the ViSo HTTP API for local runs and tests (not the real server).
package stub;

import java.time.*;
import java.time.format.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * In-memory data of the stand-in server, with the seed. Not thread-safe on its own: ApiStub runs
 * every handler while holding this object's monitor.
 */
final class Store {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static String now() {
        return LocalDateTime.now().format(TS);
    }

    /** Parses yyyy-MM-dd, or returns null. */
    static LocalDate date(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- entities

    static final class User {
        final int id;
        final String nome, cognome, email, password, ruolo;

        User(int id, String nome, String cognome, String email, String password, String ruolo) {
            this.id = id; this.nome = nome; this.cognome = cognome; this.email = email; this.password = password; this.ruolo = ruolo;
        }

        boolean admin() {
            return "admin".equals(ruolo);
        }

        Map<String, Object> json() {
            return Json.obj("id", id, "nome", nome, "cognome", cognome, "email", email, "ruolo", ruolo);
        }
    }

    static final class Ticket {
        final int userId;
        final String otp;
        final long expiresAt;
        int tentativi;

        Ticket(int userId, String otp, long expiresAt) {
            this.userId = userId; this.otp = otp; this.expiresAt = expiresAt;
        }
    }

    static final class Promemoria {
        final int id, userId;
        Integer serieId;
        String titolo, note;
        LocalDate data;
        boolean completato;

        Promemoria(int id, int userId, Integer serieId, String titolo, LocalDate data, String note) {
            this.id = id; this.userId = userId; this.serieId = serieId; this.titolo = titolo; this.data = data; this.note = note;
        }
    }

    static final class Vertenza {
        final int id, uploaderId;
        final String dipendenteNome, azienda, oggetto, dataApertura;
        final List<String> documenti;
        String stato;
        Integer faldoneId;

        Vertenza(int id, int uploaderId, String dipendenteNome, String azienda, String oggetto, String stato,
                 String dataApertura, Integer faldoneId, List<String> documenti) {
            this.id = id; this.uploaderId = uploaderId; this.dipendenteNome = dipendenteNome; this.azienda = azienda;
            this.oggetto = oggetto; this.stato = stato; this.dataApertura = dataApertura; this.faldoneId = faldoneId;
            this.documenti = documenti;
        }
    }

    record Aggiornamento(int id, int vertenzaId, int autoreId, String data, String descrizione, String esito, String createdAt) {}

    static final class Faldone {
        final int id, creatorId;
        String titolo, descrizione, updatedAt;

        Faldone(int id, int creatorId, String titolo, String descrizione, String updatedAt) {
            this.id = id; this.creatorId = creatorId; this.titolo = titolo; this.descrizione = descrizione; this.updatedAt = updatedAt;
        }
    }

    static final class Protocollo {
        final int id, numero, anno, autoreId;
        final String direzione, data, mittDest, oggetto, note, nomeFile, mime;
        final byte[] file;
        Integer vertenzaId;

        Protocollo(int id, int numero, int anno, String direzione, String data, String mittDest, String oggetto, String note,
                   int autoreId, Integer vertenzaId, String nomeFile, String mime, byte[] file) {
            this.id = id; this.numero = numero; this.anno = anno; this.direzione = direzione; this.data = data;
            this.mittDest = mittDest; this.oggetto = oggetto; this.note = note; this.autoreId = autoreId;
            this.vertenzaId = vertenzaId; this.nomeFile = nomeFile; this.mime = mime; this.file = file;
        }
    }

    static final class Session {
        final int id, userId;
        String titolo, ultimoAt;
        final List<Message> messaggi = new ArrayList<>();
        final List<Attachment> allegati = new ArrayList<>();

        Session(int id, int userId, String titolo, String ultimoAt) {
            this.id = id; this.userId = userId; this.titolo = titolo; this.ultimoAt = ultimoAt;
        }
    }

    static final class Message {
        final int id;
        final String ruolo;
        String contenuto, fonte, valutazione, commento;
        int rigenerazioni;

        Message(int id, String ruolo, String contenuto) {
            this.id = id; this.ruolo = ruolo; this.contenuto = contenuto;
        }
    }

    /** testo is the text used for matching (file content for text files), or null. */
    record Attachment(int id, String nomeFile, String testo) {}

    // ---------------------------------------------------------------- state

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    String lastOtp;
    int versionCode;
    String versionName, downloadUrl;
    final Map<Integer, Promemoria> promemoria = new LinkedHashMap<>();
    final Map<Integer, Vertenza> vertenze = new LinkedHashMap<>();
    final Map<Integer, Aggiornamento> aggiornamenti = new LinkedHashMap<>();
    final Map<Integer, Faldone> faldoni = new LinkedHashMap<>();
    final Map<Integer, Protocollo> protocollo = new LinkedHashMap<>();
    final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Integer> sequences = new HashMap<>();

    Store() {
        seed(LocalDate.now());
    }

    /** Ids are never reused, one sequence per kind. */
    int nextId(String kind) {
        return sequences.merge(kind, 1, Integer::sum);
    }

    // ---------------------------------------------------------------- shared rules

    User userForToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** Admins see every vertenza, everybody else only the ones they uploaded. */
    boolean canSee(User u, Vertenza v) {
        return u.admin() || v.uploaderId == u.id;
    }

    Vertenza visibleVertenza(User u, Integer id) {
        Vertenza v = id == null ? null : vertenze.get(id);
        if (v == null || !canSee(u, v)) throw Http.fail(404, "Fascicolo non trovato.");
        return v;
    }

    int aggiornamentiCount(int vertenzaId) {
        return (int) aggiornamenti.values().stream().filter(a -> a.vertenzaId() == vertenzaId).count();
    }

    void touch(Integer faldoneId) {
        Faldone f = faldoneId == null ? null : faldoni.get(faldoneId);
        if (f != null) f.updatedAt = now();
    }

    Map<String, Object> vertenzaJson(Vertenza v) {
        User up = users.get(v.uploaderId);
        Faldone f = v.faldoneId == null ? null : faldoni.get(v.faldoneId);
        return Json.obj("id", v.id, "dipendente_nome", v.dipendenteNome, "azienda", v.azienda, "oggetto", v.oggetto,
                "stato", v.stato, "data_apertura", v.dataApertura, "aggiornamenti_count", aggiornamentiCount(v.id),
                "uploader_nome", up == null ? null : up.nome, "uploader_cognome", up == null ? null : up.cognome,
                "faldone_id", f == null ? null : f.id, "faldone_titolo", f == null ? null : f.titolo);
    }

    // ---------------------------------------------------------------- seed

    private void seed(LocalDate oggi) {
        User giulia = addUser("Giulia", "Rossi", ApiStub.DEMO_EMAIL, ApiStub.DEMO_PASSWORD, "operatore");
        User marco = addUser("Marco", "Bianchi", ApiStub.ADMIN_EMAIL, ApiStub.ADMIN_PASSWORD, "admin");

        Faldone f1 = addFaldone(marco.id, "Metalmeccanici 2024", "Vertenze del settore metalmeccanico aperte nel 2024.", "2024-10-15 12:40:00");
        Faldone f2 = addFaldone(giulia.id, "Permessi e congedi", null, "2024-11-04 16:20:00");

        Vertenza v1 = addVertenza(giulia.id, "Luca Ferri", "Officine Meccaniche Adriatiche S.r.l.",
                "Mancato pagamento degli straordinari", "in_corso", "2024-09-12", f1.id,
                "Buste paga gennaio-agosto 2024.pdf", "Prospetto ore straordinarie.xlsx");
        Vertenza v2 = addVertenza(giulia.id, "Anna Conti", "Supermercati Sole S.p.A.",
                "Contestazione disciplinare per ritardi", "aperta", "2025-01-28", null, "Lettera di contestazione.pdf");
        Vertenza v3 = addVertenza(marco.id, "Paolo Greco", "Logistica Nord S.r.l.",
                "Impugnazione licenziamento per giusta causa", "chiusa_positiva", "2024-03-18", f1.id,
                "Lettera di licenziamento.pdf", "Verbale di conciliazione.pdf");
        Vertenza v4 = addVertenza(marco.id, "Sara Romano", null,
                "Riconoscimento permessi legge 104", "chiusa_negativa", "2024-06-05", f2.id);

        addAggiornamento(v1.id, giulia.id, "2024-09-20", "Inviata diffida all'azienda per il pagamento delle ore arretrate.", null, "2024-09-20 10:15:00");
        addAggiornamento(v1.id, marco.id, "2024-10-15", "Tentativo di conciliazione presso l'Ispettorato: l'azienda chiede un rinvio.", "neutro", "2024-10-15 12:40:00");
        addAggiornamento(v3.id, marco.id, "2024-07-02", "Accordo in sede sindacale: reintegro e indennità risarcitoria.", "positivo", "2024-07-02 17:05:00");

        String diffida = "Spett.le Officine Meccaniche Adriatiche S.r.l.,\n"
                + "per conto del sig. Luca Ferri vi diffidiamo a corrispondere entro quindici giorni il pagamento "
                + "delle ore di lavoro straordinario prestate da gennaio ad agosto 2024, con le maggiorazioni "
                + "previste dal contratto collettivo.\nIn mancanza chiederemo la conciliazione presso l'Ispettorato del lavoro.\n";
        String conciliazione = "All'Ispettorato Territoriale del Lavoro di Ancona.\n"
                + "Si chiede la convocazione delle parti per un tentativo di conciliazione monocratica relativo "
                + "alle ore di straordinario non retribuite e alle ferie non godute della lavoratrice Anna Conti.\n";
        String text = "text/plain; charset=utf-8", pdf = "application/pdf";
        addProtocollo(1, 2024, "entrata", "2024-03-15", "Logistica Nord S.r.l.", "Lettera di licenziamento Paolo Greco",
                "Ricevuta a mezzo PEC.", marco.id, v3.id, "Lettera licenziamento Greco.pdf", pdf,
                pdf("Logistica Nord S.r.l. - Lettera di licenziamento - Paolo Greco"));
        addProtocollo(2, 2024, "uscita", "2024-09-19", "Officine Meccaniche Adriatiche S.r.l.",
                "Diffida per mancato pagamento degli straordinari", null, giulia.id, v1.id, "Diffida Ferri.txt", text,
                diffida.getBytes(UTF_8));
        addProtocollo(3, 2024, "entrata", "2024-11-04", "INPS - Sede di Bologna", "Esito domanda permessi legge 104 Sara Romano",
                "Da inoltrare all'iscritta.", marco.id, v4.id, null, null, null);
        addProtocollo(1, 2025, "entrata", "2025-01-27", "Supermercati Sole S.p.A.", "Contestazione disciplinare Anna Conti",
                null, giulia.id, v2.id, "Contestazione Conti.pdf", pdf,
                pdf("Supermercati Sole S.p.A. - Contestazione disciplinare - Anna Conti"));
        addProtocollo(2, 2025, "uscita", "2025-02-05", "Supermercati Sole S.p.A.", "Giustificazioni alla contestazione disciplinare",
                "Inviata con raccomandata A/R.", giulia.id, null, null, null, null);
        addProtocollo(3, 2025, "uscita", "2025-03-10", "Ispettorato Territoriale del Lavoro di Ancona",
                "Richiesta di conciliazione monocratica", null, giulia.id, null, "Richiesta conciliazione.txt", text,
                conciliazione.getBytes(UTF_8));

        addPromemoria(giulia.id, null, "Udienza di conciliazione Ferri", oggi.plusDays(5), "Portare buste paga e copia della diffida.");
        int serie = nextId("serie");
        addPromemoria(giulia.id, serie, "Versamento quote associative", oggi.plusDays(10), null);
        addPromemoria(giulia.id, serie, "Versamento quote associative", oggi.plusDays(10).plusMonths(1), null);
        addPromemoria(marco.id, null, "Riunione direttivo provinciale", oggi.plusDays(3), null);
    }

    private User addUser(String nome, String cognome, String email, String password, String ruolo) {
        User u = new User(nextId("utente"), nome, cognome, email, password, ruolo);
        users.put(u.id, u);
        return u;
    }

    private Faldone addFaldone(int creatorId, String titolo, String descrizione, String updatedAt) {
        Faldone f = new Faldone(nextId("faldone"), creatorId, titolo, descrizione, updatedAt);
        faldoni.put(f.id, f);
        return f;
    }

    private Vertenza addVertenza(int uploaderId, String nome, String azienda, String oggetto, String stato, String data,
                                 Integer faldoneId, String... documenti) {
        Vertenza v = new Vertenza(nextId("vertenza"), uploaderId, nome, azienda, oggetto, stato, data, faldoneId, List.of(documenti));
        vertenze.put(v.id, v);
        return v;
    }

    private void addAggiornamento(int vertenzaId, int autoreId, String data, String descrizione, String esito, String createdAt) {
        Aggiornamento a = new Aggiornamento(nextId("aggiornamento"), vertenzaId, autoreId, data, descrizione, esito, createdAt);
        aggiornamenti.put(a.id(), a);
    }

    private void addProtocollo(int numero, int anno, String direzione, String data, String mittDest, String oggetto, String note,
                               int autoreId, Integer vertenzaId, String nomeFile, String mime, byte[] file) {
        Protocollo p = new Protocollo(nextId("protocollo"), numero, anno, direzione, data, mittDest, oggetto, note,
                autoreId, vertenzaId, nomeFile, mime, file);
        protocollo.put(p.id, p);
    }

    Promemoria addPromemoria(int userId, Integer serieId, String titolo, LocalDate data, String note) {
        Promemoria p = new Promemoria(nextId("promemoria"), userId, serieId, titolo, data, note);
        promemoria.put(p.id, p);
        return p;
    }

    /** A tiny valid one-page PDF showing one line of ASCII text. */
    static byte[] pdf(String line) {
        String content = "BT /F1 14 Tf 72 770 Td (" + line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(ISO_8859_1);
    }
}
