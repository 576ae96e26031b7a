package com.pelririo.nelkano.translation.draft;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.formats.text.UiTextFormats;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DraftTranslationJob {
  private DraftTranslationJob(){}
  public static int pendingCount(List<DraftEntry> entries, String source, String target,
      DraftStore store, TaskMonitor monitor) throws IOException {
    int pending=0;
    for(DraftEntry entry:entries){monitor.check();if(eligible(entry,source,target)&&!store.contains(entry))pending++;}
    return pending;
  }
  public static boolean eligible(DraftEntry entry, String source, String target) {
    if(source.equals(target)||!textKind(entry.kind))return false;
    if(!entry.languageHint.equals("und")&&!entry.languageHint.equals(source))return false;
    if(entry.confidence.equals("high")&&!entry.detectedLanguage.equals("und")
        &&!entry.detectedLanguage.equals(source))return false;
    return entry.languageHint.equals(source)
        ||entry.detectedLanguage.equals(source)&&
            (entry.confidence.equals("high")||entry.confidence.equals("medium"))
        // Formatted entries without any language data count as Japanese
        // when they contain kana or CJK ideographs.
        ||(formatted(entry)&&entry.languageHint.equals("und")&&
            entry.detectedLanguage.equals("und")&&source.equals("ja")&&
            entry.original.matches("(?s).*[\\u3040-\\u30ff\\u4e00-\\u9fff\\uff66-\\uff9d].*"));
  }
  public static boolean textKind(String kind) {
    return kind.equals("DIALOGUE")||kind.equals("NAME")||kind.equals("CHOICE")
        ||kind.equals("LABEL")||kind.equals("TUTORIAL");
  }
  public static boolean script(DraftEntry entry){return entry.context.contains("spt-v2:");}
  public static boolean binaryTemplate(DraftEntry entry){
    return entry.context.contains("BMG message ")||entry.context.contains("Binary message;")||
        entry.original.matches("(?s).*\\{\\{(?:BYTE|CTRL):[0-9A-F]+\\}\\}.*");
  }
  public static boolean formatted(DraftEntry entry){
    return script(entry)||binaryTemplate(entry)||UiTextFormats.formatted(entry.context);
  }
  public static boolean safeEntry(DraftEntry entry){
    return formatted(entry)?ProtectedText.safe(entry.original):safeProse(entry.original);
  }
  public static boolean safeProse(String text){
    if(text.trim().isEmpty()||text.length()>8_000)return false;
    for(int i=0;i<text.length();i++){char c=text.charAt(i);if("{}<>[]\\%$".indexOf(c)>=0||
        (Character.isISOControl(c)&&c!='\n'&&c!='\r'&&c!='\t'))return false;}
    return true;
  }
  public static int run(List<DraftEntry> entries, String source, String target,
      TranslationProvider provider, DraftStore store, int limit,
      TaskMonitor monitor) throws IOException {
    if(limit<=0)throw new IllegalArgumentException("limit");
    if(provider instanceof BatchTranslationProvider)
        return BatchDraftTranslationJob.run(entries,source,target,(BatchTranslationProvider)
        provider,store,limit,monitor);
    int pending=Math.min(pendingCount(entries,source,target,store,monitor),limit);
    if(pending==0)return 0;
    monitor.progress("models",0,pending);provider.prepare(source,target,monitor);
    // Reuse stored script translations for repeated lines of the same kind.
    Map<String,String> scripts=new HashMap<>();
    for(DraftEntry entry:entries)if(script(entry)&&eligible(entry,source,target)
        &&store.contains(entry)){monitor.check();String translation=store.translation(entry);
      if(ProtectedText.preserved(entry.original,translation))
          scripts.putIfAbsent(entry.kind+"\u0000"+entry.original,translation);}
    int count=0;
    for(DraftEntry entry:entries){
      monitor.check();
      if(!eligible(entry,source,target)||store.contains(entry))continue;
      if(!safeEntry(entry))store.save(entry,null,"review-controls-or-length");
      else{String scriptKey=entry.kind+"\u0000"+entry.original,translation=
          script(entry)?scripts.get(scriptKey):null;
          if(translation==null)translation=formatted(entry)?ProtectedText.translate(entry.original,
              entry.context,provider,monitor):provider.translate(entry.original,entry.context,monitor);
          monitor.check();
          boolean valid=formatted(entry)?ProtectedText.preserved(entry.original,translation):
              translation!=null&&safeProse(translation);
          String status=!valid?"review-invalid-result":
              (translation.equals(entry.original)?"review-unchanged":"machine-draft");
          store.save(entry,status.equals("review-invalid-result")?null:translation,status);
          if(script(entry)&&valid)scripts.putIfAbsent(scriptKey,translation);}
      count++;monitor.progress("translate",count,pending);
      if(count>=limit)break;
    }
    return count;
  }
}
