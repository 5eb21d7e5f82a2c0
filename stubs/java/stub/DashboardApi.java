// Stand-in of the ViSo HTTP API for local runs and tests (not the real server).
package stub;

import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

import stub.Http.*;
import stub.Store.*;

import static stub.Http.fail;

/** Promemoria of the dashboard, per user, with monthly or every-N-days series. */
final class DashboardApi {
    /** Occurrences created when a series has no end date. */
    static final int DEFAULT_OCCORRENZE = 12;
    /** Upper bound on the occurrences of one series. */
    static final int MAX_OCCORRENZE = 60;

    private final Store s;

    DashboardApi(Store store) {
        this.s = store;
    }

    /** Open promemoria of the user, by due date then id. */
    Reply list(Ctx c) {
        List<Map<String, Object>> out = s.promemoria.values().stream()
                .filter(p -> p.userId == c.user().id && !p.completato)
                .sorted(Comparator.comparing((Promemoria p) -> p.data).thenComparingInt(p -> p.id))
                .map(p -> Json.obj("id", p.id, "serie_id", p.serieId, "titolo", p.titolo,
                        "data_scadenza", p.data.toString(), "note", p.note))
                .toList();
        return Reply.ok(Json.obj("promemoria", out));
    }

    Reply create(Ctx c) {
        Req r = c.req();
        LocalDate data = titoloEData(r);
        List<LocalDate> serie = occorrenze(r, data);
        if (serie == null) {
            s.addPromemoria(c.user().id, null, r.str("titolo"), data, r.opt("note"));
        } else {
            int serieId = s.nextId("serie");
            for (LocalDate d : serie) s.addPromemoria(c.user().id, serieId, r.str("titolo"), d, r.opt("note"));
        }
        return Reply.success();
    }

    /**
     * solo_questo edits one item; questo_e_futuri applies titolo and note to this and the later
     * open occurrences of its series and shifts their dates by as many days as this one moved. A
     * recurrence type on an item outside any series turns it into the first item of a new series.
     */
    Reply update(Ctx c) {
        Req r = c.req();
        Promemoria p = own(c);
        LocalDate data = titoloEData(r);
        String ambito = ambito(r);
        List<LocalDate> serie = occorrenze(r, data);
        String titolo = r.str("titolo"), note = r.opt("note");
        if (ambito.equals("questo_e_futuri") && p.serieId != null) {
            long delta = ChronoUnit.DAYS.between(p.data, data);
            for (Promemoria q : seriesFrom(p)) {
                if (q != p && q.completato) continue;
                q.titolo = titolo;
                q.note = note;
                q.data = q.data.plusDays(delta);
            }
        } else {
            p.titolo = titolo;
            p.note = note;
            p.data = data;
        }
        if (p.serieId == null && serie != null) {
            p.serieId = s.nextId("serie");
            for (LocalDate d : serie.subList(1, serie.size())) s.addPromemoria(p.userId, p.serieId, titolo, d, note);
        }
        return Reply.success();
    }

    Reply complete(Ctx c) {
        own(c).completato = true;
        return Reply.success();
    }

    Reply delete(Ctx c) {
        Promemoria p = own(c);
        if (ambito(c.req()).equals("questo_e_futuri") && p.serieId != null) {
            for (Promemoria q : seriesFrom(p)) s.promemoria.remove(q.id);
        } else {
            s.promemoria.remove(p.id);
        }
        return Reply.success();
    }

    // ---------------------------------------------------------------- helpers

    private Promemoria own(Ctx c) {
        Promemoria p = s.promemoria.get(c.id(0));
        if (p == null || p.userId != c.user().id) throw fail(404, "Promemoria non trovato.");
        return p;
    }

    /** p and the occurrences of its series that come after it (by date, then id). */
    private List<Promemoria> seriesFrom(Promemoria p) {
        List<Promemoria> out = new ArrayList<>();
        for (Promemoria q : s.promemoria.values()) {
            if (q.userId != p.userId || !p.serieId.equals(q.serieId)) continue;
            if (q.data.isAfter(p.data) || (q.data.equals(p.data) && q.id >= p.id)) out.add(q);
        }
        return out;
    }

    private static LocalDate titoloEData(Req r) {
        if (r.str("titolo").isEmpty() || r.str("data_scadenza").isEmpty()) throw fail(422, "Titolo e data sono obbligatori.");
        LocalDate data = Store.date(r.str("data_scadenza"));
        if (data == null) throw fail(422, "Data di scadenza non valida (formato AAAA-MM-GG).");
        return data;
    }

    private static String ambito(Req r) {
        String ambito = r.str("ambito").isEmpty() ? "solo_questo" : r.str("ambito");
        if (!ambito.equals("solo_questo") && !ambito.equals("questo_e_futuri")) throw fail(422, "Ambito non valido.");
        return ambito;
    }

    /** Dates of the series starting at start, or null when tipo_ricorrenza is nessuna (or missing). */
    private static List<LocalDate> occorrenze(Req r, LocalDate start) {
        String tipo = r.str("tipo_ricorrenza").isEmpty() ? "nessuna" : r.str("tipo_ricorrenza");
        int giorni = 0;
        switch (tipo) {
            case "nessuna" -> { return null; }
            case "mensile" -> { }
            case "intervallo_giorni" -> {
                Integer n = r.integer("intervallo_giorni");
                if (n == null || n < 1) throw fail(422, "L'intervallo in giorni deve essere un numero intero maggiore o uguale a 1.");
                giorni = n;
            }
            default -> throw fail(422, "Tipo di ricorrenza non valido.");
        }
        LocalDate fino = null;
        if (r.opt("ripeti_fino_al") != null) {
            fino = Store.date(r.str("ripeti_fino_al"));
            if (fino == null) throw fail(422, "Data di fine ripetizione non valida (formato AAAA-MM-GG).");
            if (fino.isBefore(start)) throw fail(422, "La data di fine ripetizione non può precedere la scadenza.");
        }
        List<LocalDate> out = new ArrayList<>();
        int limite = fino == null ? DEFAULT_OCCORRENZE : MAX_OCCORRENZE;
        for (int k = 0; out.size() < limite; k++) {
            LocalDate d = giorni == 0 ? start.plusMonths(k) : start.plusDays((long) giorni * k);
            if (fino != null && d.isAfter(fino)) break;
            out.add(d);
        }
        return out;
    }
}
