/*
 * Keeps markup tokens intact when text passes through a translation provider. translate splits the
 * original at each token and sends only the text between tokens to the provider. It then joins the
 * translated pieces back together around the original tokens. The result is accepted only if
 * preserved confirms that the tokens survived.
 */
package com.pelririo.nelkano.translation.draft;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProtectedText {
  /**
   * Matches brace codes such as {{A1}}, {{BMG:hex pairs}}, {{BYTE:two hex digits}} and {{CTRL:four
   * hex digits}}, or any angle-bracket tag with no nested brackets.
   */
  public static final Pattern TOKENS=Pattern.compile(
      "\\{\\{(?:[A-Z][0-9]+|BMG:(?:[0-9A-F]{2})+|BYTE:[0-9A-F]{2}|CTRL:[0-9A-F]{4})\\}\\}|"+
      "<[^<>]+>");
  private ProtectedText(){}
  public static boolean safe(String text){
    if(text==null||text.trim().isEmpty()||text.length()>8_000)return false;
    // After the tokens are removed, any remaining brace or angle character, or any control
    // character other than newline, makes the text unsafe; tabs and carriage returns are rejected
    // here.
    for(char c:TOKENS.matcher(text).replaceAll("").toCharArray())
      if("{}<>".indexOf(c)>=0||(Character.isISOControl(c)&&c!='\n'))return false;
    return true;
  }
  public static List<String> tokens(String text){
    List<String>tokens=new ArrayList<>(); Matcher matcher=TOKENS.matcher(text);
    while(matcher.find())tokens.add(matcher.group());
    return tokens;
  }
  public static boolean preserved(String original, String translated){
    if(!safe(original)||!safe(translated))return false;
    List<String> bracedOriginal=new ArrayList<>(),bracedTranslated=new ArrayList<>();
    Map<String,Integer> numbered=new HashMap<>();
    // Brace tokens must appear in the same order, but angle tags only need matching counts, so
    // "<b>{{A1}}x" and "{{A1}}<b>y" pass.
    for(String token:tokens(original))if(token.startsWith("{{"))bracedOriginal.add(token);
        else numbered.merge(token,1,Integer::sum);
    for(String token:tokens(translated))if(token.startsWith("{{"))bracedTranslated.add(token);
        else numbered.merge(token,-1,Integer::sum);
    return bracedOriginal.equals(bracedTranslated)&&
        numbered.values().stream().allMatch(value->value==0);
  }
  public static String translate(String original, String context, TranslationProvider provider,
      TaskMonitor monitor) throws IOException {
    if(!safe(original))throw new IOException("Unsupported script template");
    StringBuilder translated=new StringBuilder(); Matcher matcher=TOKENS.matcher(original);
    int offset=0;
    while(matcher.find()){
      String part=fragment(original.substring(offset,matcher.start()),context,provider,monitor);
      // If one fragment fails, the whole translation becomes null.
      if(part==null)return null;
      translated.append(part).append(matcher.group());offset=matcher.end();
    }
    String part=fragment(original.substring(offset),context,provider,monitor);
    if(part==null)return null;
    String result=translated.append(part).toString();
    return preserved(original,result)?result:null;
  }
  private static String fragment(String original,String context,TranslationProvider provider,
      TaskMonitor monitor) throws IOException {
    monitor.check();
    // A segment of only whitespace, such as a space between two tokens, is kept verbatim and never
    // sent to the provider.
    if(original.trim().isEmpty())return original;
    String translated=provider.translate(original,context,monitor);
    monitor.check();
    // A fragment is rejected if the provider adds any token of its own.
    return translated!=null&&safe(translated)&&tokens(translated).isEmpty()
        ?translated:null;
  }
}
