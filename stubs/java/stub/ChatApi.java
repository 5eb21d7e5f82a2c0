// Stand-in of the ViSo HTTP API for local runs and tests (not the real server).
package stub;

import java.util.*;
import java.util.stream.*;

import stub.Http.*;
import stub.Store.*;

import static java.nio.charset.StandardCharsets.*;
import static stub.Http.fail;

/**
 * Chat sessions, attachments and the answering assistant: a word-overlap search over a small
 * knowledge base of labour-law notes, streamed back as Server-Sent Events.
 */
final class ChatApi {
    record Doc(int id, String titolo, String testo) {}

    static final List<Doc> KB = List.of(
        new Doc(1, "Ferie annuali retribuite", "Il lavoratore ha diritto a un periodo annuale di ferie retribuite non inferiore a quattro settimane, come previsto dall'art. 10 del D.Lgs. 66/2003. Almeno due settimane di ferie vanno godute nel corso dell'anno di maturazione, consecutivamente se il lavoratore lo richiede. Le restanti due settimane possono essere fruite entro i diciotto mesi successivi al termine dell'anno di maturazione. Le ferie non possono essere sostituite dalla relativa indennità economica, salvo che alla cessazione del rapporto di lavoro. Il periodo di godimento è fissato dal datore di lavoro tenendo conto delle esigenze dell'impresa e degli interessi del lavoratore."),
        new Doc(2, "Malattia e periodo di comporto", "Durante la malattia il lavoratore ha diritto alla conservazione del posto per il periodo di comporto fissato dal contratto collettivo. Il lavoratore deve avvisare subito il datore di lavoro, mentre il medico trasmette all'INPS il certificato di malattia telematico. L'indennità di malattia a carico dell'INPS spetta dal quarto giorno, e i primi tre giorni di carenza sono spesso coperti dal datore di lavoro secondo il CCNL. Nelle fasce di reperibilità il lavoratore malato deve farsi trovare al domicilio per la visita fiscale. Il licenziamento per superamento del comporto è legittimo solo dopo la scadenza del periodo di conservazione del posto."),
        new Doc(3, "Licenziamento individuale", "Il licenziamento individuale deve essere comunicato per iscritto e può avvenire solo per giusta causa o per giustificato motivo soggettivo od oggettivo. Il lavoratore può impugnare il licenziamento con qualsiasi atto scritto entro sessanta giorni dalla ricezione della comunicazione. Entro i successivi centottanta giorni va depositato il ricorso in tribunale oppure comunicata la richiesta di conciliazione o arbitrato. Il licenziamento disciplinare richiede la preventiva contestazione dell'addebito e la possibilità per il lavoratore di presentare le proprie giustificazioni. In caso di licenziamento illegittimo le tutele vanno dall'indennità risarcitoria alla reintegrazione nel posto di lavoro."),
        new Doc(4, "Lavoro straordinario", "È lavoro straordinario quello prestato oltre l'orario normale di quaranta ore settimanali. In assenza di disciplina collettiva lo straordinario è ammesso previo accordo tra le parti e per non più di duecentocinquanta ore annue. Le ore di straordinario vanno retribuite con le maggiorazioni previste dal contratto collettivo oppure compensate con riposi. La durata media dell'orario non può superare le quarantotto ore settimanali, comprese le ore di straordinario. Il mancato pagamento degli straordinari si contesta con una diffida e, se serve, con una richiesta di conciliazione presso l'Ispettorato del lavoro."),
        new Doc(5, "Preavviso di dimissioni e licenziamento", "In caso di dimissioni o di licenziamento con preavviso, la parte che recede deve rispettare il termine di preavviso fissato dal contratto collettivo. La durata del preavviso dipende dal livello di inquadramento e dall'anzianità di servizio. Se il preavviso non viene rispettato, la parte inadempiente deve all'altra l'indennità sostitutiva del preavviso. Le dimissioni si presentano esclusivamente con la procedura telematica del Ministero del lavoro. Durante il preavviso il rapporto prosegue normalmente e continuano a maturare ferie e mensilità aggiuntive."),
        new Doc(6, "Permessi retribuiti legge 104", "La legge 104 del 1992 riconosce al lavoratore che assiste un familiare con disabilità grave tre giorni di permesso retribuito al mese. I permessi possono essere fruiti anche in modo frazionato a ore e sono coperti da contribuzione figurativa. Il lavoratore con disabilità grave può scegliere tra i tre giorni mensili di permesso e due ore di permesso giornaliero. La domanda va presentata all'INPS e comunicata al datore di lavoro, che può chiedere una programmazione mensile dei permessi. Chi assiste un familiare ha inoltre diritto a scegliere, ove possibile, la sede di lavoro più vicina al domicilio della persona assistita."));

    private static final Set<String> STOP = Set.of("della", "delle", "dello", "degli", "dalla", "dalle", "dallo", "nella",
            "nelle", "nello", "negli", "sulla", "sulle", "alla", "alle", "allo", "agli", "come", "cosa", "sono", "essere",
            "quale", "quali", "quando", "quanto", "quanti", "quante", "questo", "questa", "questi", "queste", "quello",
            "quella", "anche", "oppure", "ogni", "dopo", "prima", "tutti", "tutte", "molto", "posso", "puoi", "deve",
            "devo", "fare", "hanno", "avere", "loro", "perché", "perche", "mentre", "solo", "ancora", "dove", "stato",
            "stata", "lavoro", "lavoratore", "lavoratrice", "lavoratori", "datore", "previsto", "prevista", "secondo",
            "salve", "ciao", "grazie", "vorrei", "sapere", "chiedo", "spett");
    private static final String TITOLO_NUOVA = "Nuova conversazione";

    private final Store s;

    ChatApi(Store store) {
        this.s = store;
    }

    // ---------------------------------------------------------------- sessions and messages

    private Session newSession(User u, String titolo) {
        Session ses = new Session(s.nextId("sessione"), u.id, titolo, Store.now());
        s.sessions.put(ses.id, ses);
        return ses;
    }

    private Session own(User u, Integer id) {
        Session ses = id == null ? null : s.sessions.get(id);
        return ses != null && ses.userId == u.id ? ses : null;
    }

    private Session ownOrFail(User u, Integer id) {
        Session ses = own(u, id);
        if (ses == null) throw fail(404, "Sessione non trovata.");
        return ses;
    }

    private record Found(Session session, int index) {
        Message message() {
            return session.messaggi.get(index);
        }
    }

    private Found locate(User u, int messageId) {
        for (Session ses : s.sessions.values()) {
            if (ses.userId != u.id) continue;
            for (int i = 0; i < ses.messaggi.size(); i++) if (ses.messaggi.get(i).id == messageId) return new Found(ses, i);
        }
        return null;
    }

    private Message addMessage(Session ses, String ruolo, String contenuto) {
        Message m = new Message(s.nextId("messaggio"), ruolo, contenuto);
        ses.messaggi.add(m);
        ses.ultimoAt = Store.now();
        return m;
    }

    Reply createSession(Ctx c) {
        return Reply.ok(Json.obj("session_id", newSession(c.user(), TITOLO_NUOVA).id));
    }

    Reply sessions(Ctx c) {
        String q = c.req().str("q").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = s.sessions.values().stream()
                .filter(x -> x.userId == c.user().id && x.titolo.toLowerCase(Locale.ROOT).contains(q))
                .sorted(Comparator.comparing((Session x) -> x.ultimoAt).thenComparingInt(x -> x.id).reversed())
                .map(x -> Json.obj("id", x.id, "titolo", x.titolo, "messaggi", x.messaggi.size(), "ultimo_messaggio_at", x.ultimoAt))
                .toList();
        return Reply.ok(Json.obj("sessioni", out));
    }

    Reply renameSession(Ctx c) {
        Session ses = ownOrFail(c.user(), c.id(0));
        String titolo = c.req().str("titolo");
        if (titolo.isEmpty()) throw fail(422, "Il titolo non può essere vuoto.");
        ses.titolo = titolo.length() > 120 ? titolo.substring(0, 120) : titolo;
        return Reply.success();
    }

    Reply deleteSession(Ctx c) {
        s.sessions.remove(ownOrFail(c.user(), c.id(0)).id);
        return Reply.success();
    }

    Reply deleteHistory(Ctx c) {
        s.sessions.values().removeIf(x -> x.userId == c.user().id);
        return Reply.success();
    }

    Reply messages(Ctx c) {
        Session ses = ownOrFail(c.user(), c.req().integer("session_id"));
        List<Map<String, Object>> out = ses.messaggi.stream()
                .map(m -> Json.obj("id", m.id, "ruolo", m.ruolo, "contenuto", m.contenuto, "fonte", m.fonte,
                        "valutazione", m.valutazione, "preferito", false))
                .toList();
        return Reply.ok(Json.obj("messaggi", out));
    }

    /** positiva/negativa set the rating, rimuovi clears it, an empty one with a commento stores only the comment. */
    Reply rate(Ctx c) {
        Found f = locate(c.user(), c.id(0));
        if (f == null) throw fail(404, "Messaggio non trovato.");
        Message m = f.message();
        if (!m.ruolo.equals("assistant")) throw fail(422, "Si possono valutare solo le risposte dell'assistente.");
        String valutazione = c.req().str("valutazione"), commento = c.req().opt("commento");
        switch (valutazione) {
            case "positiva", "negativa" -> {
                m.valutazione = valutazione;
                if (commento != null) m.commento = commento;
            }
            case "rimuovi" -> {
                m.valutazione = null;
                m.commento = null;
            }
            case "" -> {
                if (commento == null) throw fail(422, "Indica una valutazione o un commento.");
                m.commento = commento;
            }
            default -> throw fail(422, "Valutazione non valida.");
        }
        return Reply.success();
    }

    // ---------------------------------------------------------------- streaming answers

    private static Reply sseError(String message) {
        return Reply.sse(List.of(Reply.event("error", Json.obj("error", message))));
    }

    Reply send(Ctx c) {
        Req r = c.req();
        String question = r.str("question");
        if (question.isEmpty()) return sseError("La domanda non può essere vuota.");
        List<String> events = new ArrayList<>();
        Session ses;
        if (r.opt("session_id") != null) {
            ses = own(c.user(), r.integer("session_id"));
            if (ses == null) return sseError("Sessione non trovata.");
            if (ses.messaggi.isEmpty() && ses.titolo.equals(TITOLO_NUOVA)) ses.titolo = titleFrom(question);
        } else {
            ses = newSession(c.user(), titleFrom(question));
            events.add(Reply.event("session", Json.obj("session_id", ses.id)));
        }
        addMessage(ses, "user", question);
        Message m = addMessage(ses, "assistant", "");
        answer(m, ses, question, r.opt("tono"), r.opt("riferimento_ccnl"), events);
        return Reply.sse(events);
    }

    /** Answers the user question that precedes the message again, replacing its text (same id). */
    Reply regenerate(Ctx c) {
        Found f = locate(c.user(), c.id(0));
        if (f == null) return sseError("Messaggio non trovato.");
        Message m = f.message();
        if (!m.ruolo.equals("assistant")) return sseError("Si può rigenerare solo una risposta dell'assistente.");
        String question = "";
        for (int i = f.index() - 1; i >= 0 && question.isEmpty(); i--) {
            Message prev = f.session().messaggi.get(i);
            if (prev.ruolo.equals("user")) question = prev.contenuto;
        }
        m.rigenerazioni++;
        f.session().ultimoAt = Store.now();
        List<String> events = new ArrayList<>();
        answer(m, f.session(), question, c.req().opt("tono"), c.req().opt("riferimento_ccnl"), events);
        return Reply.sse(events);
    }

    /** Composes the answer into m and appends one delta event per word and the done event. */
    private void answer(Message m, Session ses, String question, String tono, String ccnl, List<String> events) {
        String t = tono == null ? "" : tono.toLowerCase(Locale.ROOT);
        Set<String> domanda = stems(question);
        Set<String> contesto = new HashSet<>();
        for (Attachment a : ses.allegati) if (a.testo() != null) contesto.addAll(stems(a.testo()));
        contesto.removeAll(domanda);

        List<Doc> ranked = KB.stream().filter(d -> score(d, domanda, contesto) > 0)
                .sorted(Comparator.comparingInt((Doc d) -> -score(d, domanda, contesto)).thenComparingInt(Doc::id))
                .toList();
        List<String> parti = new ArrayList<>();
        Doc best = ranked.isEmpty() ? null : ranked.get(0);
        if (best == null) {
            parti.add(t.equals("sintetico") ? "Nessun documento pertinente trovato nella knowledge base."
                    : "Non ho trovato nella knowledge base documenti pertinenti alla domanda. Prova a riformularla con "
                    + "termini più specifici, ad esempio ferie, malattia, licenziamento, straordinari, preavviso o permessi 104.");
        } else {
            Set<String> tutte = new HashSet<>(domanda);
            tutte.addAll(contesto);
            int frasi = switch (t) { case "sintetico" -> 1; case "informale" -> 2; case "formale" -> 4; default -> 3; };
            parti.add(opener(t, best.titolo(), m.rigenerazioni) + " " + String.join(" ", sentences(best, tutte, frasi)));
        }
        if (ccnl != null) {
            parti.add(t.equals("formale")
                    ? "Si raccomanda di verificare quanto stabilito dal CCNL " + ccnl + ", che può prevedere condizioni di miglior favore."
                    : "Riferimento CCNL: " + ccnl + ". Controlla se prevede condizioni più favorevoli su questo punto.");
        }
        if (!ses.allegati.isEmpty()) {
            parti.add("Allegati considerati: " + ses.allegati.stream().map(Attachment::nomeFile).collect(Collectors.joining(", ")) + ".");
        }
        m.contenuto = String.join("\n\n", parti);
        m.fonte = best == null ? null : best.titolo();

        for (String piece : m.contenuto.split("(?<= )")) events.add(Reply.event("delta", Json.obj("text", piece)));
        List<Map<String, Object>> suggeriti = ranked.stream().skip(1).limit(2)
                .map(d -> Json.obj("id", d.id(), "titolo", d.titolo())).toList();
        events.add(Reply.event("done", Json.obj("answer", m.contenuto, "fonte", m.fonte, "message_id", m.id,
                "documenti_suggeriti", suggeriti)));
    }

    private static String opener(String tono, String titolo, int variante) {
        String[] scelte = switch (tono) {
            case "formale" -> new String[] {
                "Gentile collega, sulla base della documentazione disponibile («" + titolo + "») si rappresenta quanto segue.",
                "Con riferimento al quesito posto, il documento «" + titolo + "» prevede quanto segue."};
            case "informale" -> new String[] {
                "Ciao! Ecco cosa dice «" + titolo + "»:", "Allora, in breve, secondo «" + titolo + "»:"};
            case "sintetico" -> new String[] {"In sintesi:", "In breve:"};
            default -> new String[] {"Secondo il documento «" + titolo + "»:", "In base a «" + titolo + "», ecco il quadro:"};
        };
        return scelte[variante % scelte.length];
    }

    /** The n sentences of the document sharing most words with the query, in their original order. */
    private static List<String> sentences(Doc d, Set<String> query, int n) {
        String[] frasi = d.testo().split("(?<=\\.)\\s+");
        int[] punteggi = new int[frasi.length];
        for (int i = 0; i < frasi.length; i++) {
            Set<String> st = stems(frasi[i]);
            st.retainAll(query);
            punteggi[i] = st.size();
        }
        return IntStream.range(0, frasi.length).boxed()
                .sorted(Comparator.comparingInt((Integer i) -> -punteggi[i]).thenComparingInt(i -> i))
                .limit(n).sorted().map(i -> frasi[i]).toList();
    }

    /**
     * Each shared word scores its occurrences in the document (at most 3) plus 3 when it is in the
     * title; question words count twice as much as words of attached text files.
     */
    private static int score(Doc d, Set<String> domanda, Set<String> contesto) {
        Map<String, Integer> tf = new HashMap<>();
        for (String w : words(d.testo())) tf.merge(w, 1, Integer::sum);
        Set<String> titolo = stems(d.titolo());
        int score = 0;
        for (String w : domanda) score += 2 * weight(w, tf, titolo);
        for (String w : contesto) score += weight(w, tf, titolo);
        return score;
    }

    private static int weight(String w, Map<String, Integer> tf, Set<String> titolo) {
        return Math.min(3, tf.getOrDefault(w, 0)) + (titolo.contains(w) ? 3 : 0);
    }

    static Set<String> stems(String text) {
        return new LinkedHashSet<>(words(text));
    }

    /** Lower-cased words of 4+ letters (or 3-digit numbers such as 104), minus stop words, cut to 6 letters. */
    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if ((w.length() < 4 && !w.matches("\\d{3}")) || STOP.contains(w)) continue;
            out.add(w.length() > 6 ? w.substring(0, 6) : w);
        }
        return out;
    }

    private static String titleFrom(String question) {
        String[] words = question.trim().split("\\s+");
        String titolo = String.join(" ", java.util.Arrays.asList(words).subList(0, Math.min(6, words.length)));
        boolean tagliato = words.length > 6;
        if (titolo.length() > 60) {
            titolo = titolo.substring(0, 60).trim();
            tagliato = true;
        }
        return tagliato ? titolo + "…" : titolo;
    }

    // ---------------------------------------------------------------- attachments

    private Attachment attach(Session ses, String nomeFile, String testo) {
        Attachment a = new Attachment(s.nextId("allegato"), nomeFile, testo);
        ses.allegati.add(a);
        return a;
    }

    private static List<Map<String, Object>> json(List<Attachment> list) {
        return list.stream().map(a -> Json.obj("id", a.id(), "nome_file", a.nomeFile())).toList();
    }

    /** Multipart upload; text files (text/*, .txt, .md, .csv) also feed their words to the answers. */
    Reply attachFile(Ctx c) {
        Session ses = ownOrFail(c.user(), c.req().integer("session_id"));
        Part p = c.req().files.get("file");
        if (p == null) throw fail(400, "Nessun file ricevuto.");
        if (p.data().length == 0) throw fail(400, "Il file è vuoto.");
        String nome = p.filename().replaceAll(".*[/\\\\]", "").trim();
        if (nome.isEmpty()) nome = "documento";
        String lower = nome.toLowerCase(Locale.ROOT);
        boolean testo = p.contentType().toLowerCase(Locale.ROOT).startsWith("text/")
                || lower.endsWith(".txt") || lower.endsWith(".md") || lower.endsWith(".csv");
        Attachment a = attach(ses, nome, testo ? new String(p.data(), UTF_8) : null);
        return Reply.ok(Json.obj("id", a.id(), "nome_file", a.nomeFile()));
    }

    Reply attachKbDocument(Ctx c) {
        Session ses = ownOrFail(c.user(), c.req().integer("session_id"));
        Integer id = c.req().integer("document_id");
        Doc doc = KB.stream().filter(d -> id != null && d.id() == id).findFirst()
                .orElseThrow(() -> fail(404, "Documento non trovato."));
        Attachment a = attach(ses, doc.titolo(), doc.testo());
        return Reply.ok(Json.obj("id", a.id(), "nome_file", a.nomeFile()));
    }

    /** One attachment per document of the vertenza; its oggetto is the text used for matching. */
    Reply attachVertenza(Ctx c) {
        Session ses = ownOrFail(c.user(), c.req().integer("session_id"));
        Vertenza v = s.visibleVertenza(c.user(), c.req().integer("vertenza_id"));
        List<Attachment> added = new ArrayList<>();
        for (String doc : v.documenti) added.add(attach(ses, doc, v.oggetto));
        return Reply.ok(Json.obj("allegati", json(added)));
    }

    Reply attachProtocollo(Ctx c) {
        Session ses = ownOrFail(c.user(), c.req().integer("session_id"));
        Integer id = c.req().integer("protocollo_id");
        Protocollo p = id == null ? null : s.protocollo.get(id);
        if (p == null) throw fail(404, "Voce di protocollo non trovata.");
        List<Attachment> added = new ArrayList<>();
        if (p.file != null && p.nomeFile != null) {
            boolean testo = p.mime != null && p.mime.startsWith("text/");
            added.add(attach(ses, p.nomeFile, testo ? new String(p.file, UTF_8) : p.oggetto));
        }
        return Reply.ok(Json.obj("allegati", json(added)));
    }

    Reply deleteAttachment(Ctx c) {
        Session ses = ownOrFail(c.user(), c.req().integer("session_id"));
        if (!ses.allegati.removeIf(a -> a.id() == c.id(0))) throw fail(404, "Allegato non trovato.");
        return Reply.success();
    }
}
