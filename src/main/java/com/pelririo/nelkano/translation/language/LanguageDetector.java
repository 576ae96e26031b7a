/*
 * Guesses the language of a text and turns the guess into a confidence and a decision: review it,
 * treat it as already Spanish, or treat it as another language. detect strips placeholders, markup
 * and format specifiers, then tries script counts for Japanese and Korean. Otherwise it scores
 * each language by how many distinct tokens appear in that language's fixed word list. result then
 * checks the winner against an optional path hint.
 */
package com.pelririo.nelkano.translation.language;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class LanguageDetector {
  /**
   * Removes {{...}} placeholders, <...> tags and printf-style specifiers such as %s or %1$d so
   * their letters do not count as words.
   */
  private static final Pattern TOKENS = Pattern.compile("\\{\\{.*?\\}\\}|<[^>]*>|%[0-9$.*+-]*[a-zA-Z]");
  /**
   * Insertion order matters: on a tied score in detect, the language listed first keeps the lead.
   */
  private static final Map<String, Set<String>> WORDS = new LinkedHashMap<>();
  static {
    words("en","the this that these those your yours you with from have has will would can cannot could should press touch please game save saved data continue start choose select return back when what where why how not don't doesn't isn't it's we're they're you'll you've was were are and but for here there into while must only before after again then their them our all more now want need good help yes no");
    words("es","el los las una uno unos unas este esta esto estos estas esa eso ese tus tu su sus nuestro nuestra tienes tiene tenemos puedes puede puedo debes debe pulsa presiona toca por para pero porque también juego partida guardar guardado datos volver atrás continuar empezar selecciona elegir cuando qué cómo dónde quién hay está están estás estamos no sí ahora después antes otra otro todos todas más muy aquí allí ayuda quieres quiero necesitas siguiente sal salir");
    words("fr","le les une un des du cette cet ces votre vos vous nous avec dans pour pas ne est sont êtes avez avoir jeu partie sauvegarde sauvegarder données appuyez touchez veuillez choisir sélectionnez retour continuer commencer quand quoi comment où qui maintenant puis après avant autre tous toutes plus très ici aide voulez besoin oui non");
    words("de","der die das den dem des ein eine einen einem einer dein deine deinem deinen du dich dir ihr eure sie wir mit von für zum zur auf aus nicht kein keine ist sind bist haben hast kann kannst muss musst spiel speichern gespeichert daten drücke drücken berühre bitte wählen wähle zurück weiter starten wenn was wie wo wer jetzt dann nach vor andere alle mehr sehr hier hilfe möchtest ja nein");
    words("it","il lo gli una uno dei degli delle questo questa questi queste tuo tua tuoi tue vostro vostra voi con per nella nello non è sono sei hai hanno puoi può devi deve premi tocca scegli seleziona gioco partita salva salvare salvataggio dati torna indietro continua inizia quando cosa come dove chi ora dopo prima altro altra tutti tutte più molto qui aiuto vuoi sì");
    words("pt","o os as um uma uns umas este esta isto estes estas seu sua seus suas você vocês com para pelo pela não é são está estão tem tens pode podes deve prima pressione toque escolha selecione jogo partida salvar guardar dados voltar continuar começar quando quê como onde quem agora depois antes outro outra todos todas mais muito aqui ajuda quer sim");
    words("nl","de het een deze dit die dat jouw je jij uw jullie met van voor naar niet geen is zijn bent heeft hebben kun kunt moet spel opslaan opgeslagen gegevens druk raak aan kies selecteer terug doorgaan beginnen wanneer wat hoe waar wie nu daarna voor andere alle meer hier hulp wil ja nee");
  }
  /**
   * Words are split on single spaces; a word repeated within one list is stored once.
   */
  private static void words(String language, String list) { WORDS.put(language, new HashSet<>(Arrays.asList(list.split(" ")))); }

  public static Result detect(String text, String pathHint) {
    String norm = Normalizer.normalize(TOKENS.matcher(text).replaceAll(" "), Normalizer.Form.NFC)
        .toLowerCase(Locale.ROOT);
    // Only the first 16000 characters are examined.
    if (norm.length() > 16000) norm = norm.substring(0, 16000);
    // 0x3040 to 0x30ff covers hiragana and katakana; Japanese wins when kana are at least a
    // quarter of all letters, e.g. 3 kana among 12 letters.
    long kana = norm.codePoints().filter(c -> c >= 0x3040 && c <= 0x30ff).count();
    long hangul = norm.codePoints().filter(c -> c >= 0xac00 && c <= 0xd7af).count();
    long letters = norm.codePoints().filter(Character::isLetter).count();
    if (kana >= 3 && kana * 4 >= letters) return result("ja", "high", "script-kana", (int) kana, (int) kana, pathHint);
    // Hangul syllables must be at least half of all letters.
    if (hangul >= 3 && hangul * 2 >= letters) return result("ko", "high", "script-hangul", (int) hangul, (int) hangul, pathHint);
    // Tokens split on anything but letters and apostrophes and go into a set, so a word repeated
    // in the text scores once per language.
    Set<String> tokens = new HashSet<>(Arrays.asList(norm.split("[^\\p{L}']+")));
    String best = "und"; int bestScore = 0, second = 0;
    for (Map.Entry<String, Set<String>> entry : WORDS.entrySet()) {
      int score = 0;
      for (String token : tokens) if (entry.getValue().contains(token)) score++;
      // A score equal to the current best does not take the lead; it becomes the runner-up through
      // the else branch, leaving a margin of zero.
      if (score > bestScore) { second = bestScore; bestScore = score; best = entry.getKey(); }
      else if (score > second) second = score;
    }
    int margin = bestScore - second;
    // Two strong languages, e.g. best 10 and second 5, count as mixed and stay undecided.
    if (second >= 5 && second * 2 >= bestScore)
      return new Result("und", "low", "review-language", "mixed-or-overlapping-lexical-evidence", bestScore, margin);
    // E.g. best 8 and second 3 gives margin 5 and a high result; best 4 and second 2 falls through
    // to medium.
    if (bestScore >= 5 && margin >= 3)
      return result(best, "high", "lexical-evidence", bestScore, margin, pathHint);
    if (bestScore >= 3 && margin >= 2)
      return result(best, "medium", "lexical-evidence", bestScore, margin, pathHint);
    return new Result("und", "low", "review-language", "insufficient-or-mixed-content", bestScore, margin);
  }

  /**
   * A null or "und" hint never conflicts. Any other differing hint replaces the confidence with
   * "conflict" and forces a language review. Only a high, unconflicted result reaches
   * "already-spanish" or "non-spanish".
   */
  private static Result result(String language, String confidence, String basis, int score, int margin, String hint) {
    boolean conflict = hint != null && !hint.equals("und") && !hint.equals(language);
    String decision = conflict || !confidence.equals("high") ? "review-language" : language.equals("es") ? "already-spanish" : "non-spanish";
    return new Result(language, conflict ? "conflict" : confidence, decision, conflict ? basis + "-conflicts-with-hint" : basis, score, margin);
  }

  /**
   * Immutable outcome of detect: score is the winning count of matched distinct tokens, and margin
   * is its lead over the runner-up. For script results, both fields hold the script character
   * count.
   */
  public static final class Result {
    public final String language, confidence, decision, basis; public final int score, margin;
    private Result(String language, String confidence, String decision, String basis, int score, int margin) {
      this.language = language; this.confidence = confidence; this.decision = decision; this.basis = basis; this.score = score; this.margin = margin;
    }
  }
}
