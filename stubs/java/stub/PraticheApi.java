// Stand-in of the ViSo HTTP API for local runs and tests (not the real server).
package stub;

import java.util.*;

import stub.Http.*;
import stub.Store.*;

import static stub.Http.fail;

/** Vertenze (fascicoli) with their aggiornamenti, faldoni and the protocollo register. */
final class PraticheApi {
    static final List<String> STATI = List.of("aperta", "in_corso", "chiusa_positiva", "chiusa_negativa");
    static final List<String> ESITI = List.of("positivo", "negativo", "neutro");
    private static final Comparator<Vertenza> RECENTI =
            Comparator.comparing((Vertenza v) -> v.dataApertura).thenComparingInt(v -> v.id).reversed();

    private final Store s;

    PraticheApi(Store store) {
        this.s = store;
    }

    private static boolean contains(String field, String lowerQuery) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    // ---------------------------------------------------------------- vertenze

    Reply vertenze(Ctx c) {
        String q = c.req().str("q").toLowerCase(Locale.ROOT), stato = c.req().str("stato_filtro");
        List<Map<String, Object>> out = s.vertenze.values().stream()
                .filter(v -> s.canSee(c.user(), v))
                .filter(v -> stato.isEmpty() || v.stato.equals(stato))
                .filter(v -> q.isEmpty() || contains(v.dipendenteNome, q) || contains(v.azienda, q) || contains(v.oggetto, q))
                .sorted(RECENTI).map(s::vertenzaJson).toList();
        return Reply.ok(Json.obj("vertenze", out));
    }

    Reply vertenza(Ctx c) {
        Vertenza v = s.visibleVertenza(c.user(), c.id(0));
        List<Map<String, Object>> agg = s.aggiornamenti.values().stream()
                .filter(a -> a.vertenzaId() == v.id)
                .sorted(Comparator.comparing(Aggiornamento::data).thenComparingInt(Aggiornamento::id).reversed())
                .map(a -> {
                    User autore = s.users.get(a.autoreId());
                    return Json.obj("id", a.id(), "data", a.data(), "descrizione", a.descrizione(), "esito", a.esito(),
                            "created_at", a.createdAt(), "autore_nome", autore == null ? null : autore.nome,
                            "autore_cognome", autore == null ? null : autore.cognome);
                }).toList();
        return Reply.ok(Json.obj("vertenza", s.vertenzaJson(v), "aggiornamenti", agg));
    }

    Reply createVertenza(Ctx c) {
        Req r = c.req();
        String nome = r.str("dipendente_nome"), oggetto = r.str("oggetto"), data = r.str("data_apertura");
        if (nome.isEmpty() || oggetto.isEmpty() || data.isEmpty())
            throw fail(422, "Dipendente, oggetto e data di apertura sono obbligatori.");
        if (Store.date(data) == null) throw fail(422, "Data di apertura non valida (formato AAAA-MM-GG).");
        Vertenza v = new Vertenza(s.nextId("vertenza"), c.user().id, nome, r.opt("azienda"), oggetto, "aperta", data, null, List.of());
        s.vertenze.put(v.id, v);
        return Reply.ok(Json.obj("success", true, "id", v.id));
    }

    Reply stato(Ctx c) {
        Vertenza v = s.visibleVertenza(c.user(), c.id(0));
        String stato = c.req().str("stato");
        if (!STATI.contains(stato)) throw fail(422, "Stato non valido.");
        v.stato = stato;
        return Reply.success();
    }

    /** Also drops its aggiornamenti and unlinks the protocollo entries pointing to it. */
    Reply deleteVertenza(Ctx c) {
        Vertenza v = s.visibleVertenza(c.user(), c.id(0));
        s.vertenze.remove(v.id);
        s.aggiornamenti.values().removeIf(a -> a.vertenzaId() == v.id);
        for (Protocollo p : s.protocollo.values()) if (Objects.equals(p.vertenzaId, v.id)) p.vertenzaId = null;
        s.touch(v.faldoneId);
        return Reply.success();
    }

    Reply createAggiornamento(Ctx c) {
        Req r = c.req();
        Vertenza v = s.visibleVertenza(c.user(), c.id(0));
        String data = r.str("data"), descrizione = r.str("descrizione"), esito = r.opt("esito");
        if (data.isEmpty() || descrizione.isEmpty()) throw fail(422, "Data e descrizione sono obbligatorie.");
        if (Store.date(data) == null) throw fail(422, "Data non valida (formato AAAA-MM-GG).");
        if (esito != null && !ESITI.contains(esito)) throw fail(422, "Esito non valido.");
        Aggiornamento a = new Aggiornamento(s.nextId("aggiornamento"), v.id, c.user().id, data, descrizione, esito, Store.now());
        s.aggiornamenti.put(a.id(), a);
        return Reply.success();
    }

    Reply deleteAggiornamento(Ctx c) {
        Vertenza v = s.visibleVertenza(c.user(), c.id(0));
        Aggiornamento a = s.aggiornamenti.get(c.id(1));
        if (a == null || a.vertenzaId() != v.id) throw fail(404, "Aggiornamento non trovato.");
        s.aggiornamenti.remove(a.id());
        return Reply.success();
    }

    /** faldone_id 0 takes the vertenza out of its faldone. */
    Reply assignFaldone(Ctx c) {
        Vertenza v = s.visibleVertenza(c.user(), c.id(0));
        Integer id = c.req().integer("faldone_id");
        if (id == null) throw fail(422, "Faldone non valido.");
        Integer target = id == 0 ? null : id;
        if (target != null && !s.faldoni.containsKey(target)) throw fail(404, "Faldone non trovato.");
        s.touch(v.faldoneId);
        v.faldoneId = target;
        s.touch(target);
        return Reply.success();
    }

    // ---------------------------------------------------------------- faldoni

    private boolean canManage(User u, Faldone f) {
        return u.admin() || f.creatorId == u.id;
    }

    private Faldone faldone(Ctx c) {
        Faldone f = s.faldoni.get(c.id(0));
        if (f == null) throw fail(404, "Faldone non trovato.");
        return f;
    }

    private Faldone manageable(Ctx c) {
        Faldone f = faldone(c);
        if (!canManage(c.user(), f)) throw fail(403, "Non hai i permessi per gestire questo faldone.");
        return f;
    }

    /** Every faldone; totali counts all its vertenze, visibili those this user can see. */
    Reply faldoni(Ctx c) {
        List<Map<String, Object>> out = s.faldoni.values().stream()
                .sorted(Comparator.comparing((Faldone f) -> f.updatedAt).thenComparingInt(f -> f.id).reversed())
                .map(f -> {
                    List<Vertenza> in = s.vertenze.values().stream().filter(v -> Objects.equals(v.faldoneId, f.id)).toList();
                    long visibili = in.stream().filter(v -> s.canSee(c.user(), v)).count();
                    return Json.obj("id", f.id, "titolo", f.titolo, "descrizione", f.descrizione,
                            "fascicoli_totali", in.size(), "fascicoli_visibili", visibili, "updated_at", f.updatedAt);
                }).toList();
        return Reply.ok(Json.obj("faldoni", out));
    }

    Reply createFaldone(Ctx c) {
        String titolo = c.req().str("titolo");
        if (titolo.isEmpty()) throw fail(422, "Il titolo è obbligatorio.");
        Faldone f = new Faldone(s.nextId("faldone"), c.user().id, titolo, c.req().opt("descrizione"), Store.now());
        s.faldoni.put(f.id, f);
        return Reply.ok(Json.obj("success", true, "id", f.id));
    }

    Reply faldoneDetail(Ctx c) {
        Faldone f = faldone(c);
        List<Map<String, Object>> fascicoli = s.vertenze.values().stream()
                .filter(v -> Objects.equals(v.faldoneId, f.id) && s.canSee(c.user(), v))
                .sorted(RECENTI).map(s::vertenzaJson).toList();
        return Reply.ok(Json.obj(
                "faldone", Json.obj("id", f.id, "titolo", f.titolo, "descrizione", f.descrizione,
                        "updated_at", f.updatedAt, "fascicoli", fascicoli),
                "can_manage", canManage(c.user(), f)));
    }

    Reply renameFaldone(Ctx c) {
        Faldone f = manageable(c);
        String titolo = c.req().str("titolo");
        if (titolo.isEmpty()) throw fail(422, "Il titolo è obbligatorio.");
        f.titolo = titolo;
        f.updatedAt = Store.now();
        return Reply.success();
    }

    /** Its vertenze stay, without faldone. */
    Reply deleteFaldone(Ctx c) {
        Faldone f = manageable(c);
        for (Vertenza v : s.vertenze.values()) if (Objects.equals(v.faldoneId, f.id)) v.faldoneId = null;
        s.faldoni.remove(f.id);
        return Reply.success();
    }

    // ---------------------------------------------------------------- protocollo

    private Protocollo voce(Ctx c) {
        Protocollo p = s.protocollo.get(c.id(0));
        if (p == null) throw fail(404, "Voce di protocollo non trovata.");
        return p;
    }

    private Map<String, Object> voceJson(Protocollo p) {
        Vertenza v = p.vertenzaId == null ? null : s.vertenze.get(p.vertenzaId);
        User autore = s.users.get(p.autoreId);
        return Json.obj("id", p.id, "numero", p.numero, "anno", p.anno, "direzione", p.direzione,
                "data_protocollo", p.data, "mittente_destinatario", p.mittDest, "oggetto", p.oggetto, "note", p.note,
                "nome_file", p.nomeFile, "vertenza_id", v == null ? null : v.id,
                "fascicolo_nome", v == null ? null : v.dipendenteNome + " — " + v.oggetto,
                "autore_nome", autore == null ? null : autore.nome, "autore_cognome", autore == null ? null : autore.cognome);
    }

    /** Newest first; anno and direzione filter exactly, q searches oggetto, mittente/destinatario and note. */
    Reply protocollo(Ctx c) {
        Req r = c.req();
        Integer anno = r.integer("anno");
        String direzione = r.str("direzione"), q = r.str("q").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = s.protocollo.values().stream()
                .filter(p -> anno == null || p.anno == anno)
                .filter(p -> direzione.isEmpty() || p.direzione.equals(direzione))
                .filter(p -> q.isEmpty() || contains(p.oggetto, q) || contains(p.mittDest, q) || contains(p.note, q))
                .sorted(Comparator.comparing((Protocollo p) -> p.data).thenComparingInt(p -> p.anno)
                        .thenComparingInt(p -> p.numero).thenComparingInt(p -> p.id).reversed())
                .map(this::voceJson).toList();
        return Reply.ok(Json.obj("protocollo", out));
    }

    Reply voceDetail(Ctx c) {
        return Reply.ok(Json.obj("voce", voceJson(voce(c))));
    }

    /** fascicolo_id 0 unlinks; otherwise it must be a vertenza the user can see. */
    Reply assignFascicolo(Ctx c) {
        Protocollo p = voce(c);
        Integer id = c.req().integer("fascicolo_id");
        if (id == null) throw fail(422, "Fascicolo non valido.");
        p.vertenzaId = id == 0 ? null : s.visibleVertenza(c.user(), id).id;
        return Reply.success();
    }

    Reply download(Ctx c) {
        Protocollo p = voce(c);
        if (p.file == null || p.nomeFile == null) throw fail(404, "Nessun file allegato.");
        return Reply.file(p.mime, p.nomeFile, p.file);
    }
}
