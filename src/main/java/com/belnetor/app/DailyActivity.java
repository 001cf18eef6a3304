/*
 * Builds the daily reading page: a verse of the day, a supplication of the day, share and open
 * actions, and a done toggle with a streak count. A seed taken from the year and day of year
 * drives both picks, so they stay fixed through one day and change the next. Completion is stored
 * as one boolean preference per day, and the streak walks those keys backwards from today.
 * buildContent reads everything from stored data each time it runs.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyActivity extends BaseActivity {
  @Override protected void onCreate(Bundle b){ super.onCreate(b); buildContent(); }
  @Override protected boolean canRebuild(){ return true; }
  @Override protected void buildContent(){
    // صفحة "ورد اليوم"
    LinearLayout root = page("ورد اليوم");

    Calendar now=Calendar.getInstance();
    // Multiplying the year by 366 keeps every day's seed distinct, even across a year boundary,
    // because DAY_OF_YEAR never exceeds 366.
    int seed = now.get(Calendar.YEAR)*366 + now.get(Calendar.DAY_OF_YEAR);
    Data.Surah s=null; int ay=0; List<Data.Surah> sl=Data.surahs(this);
    // اختيار آية اليوم من بين كل آيات المصحف حسب رقم اليوم
    int total=0; for(Data.Surah x:sl) total+=x.count;
    // The long cast keeps the product from overflowing int. Seed and multiplier are both positive,
    // so idx lands in 0..total-1. total must be positive, or the modulo throws.
    int idx=(int)(((long)seed*2654435761L)%total); int acc=0;
    // Walks the cumulative verse counts: if the first two surahs held 7 and 286 verses, idx 10
    // skips the first (acc becomes 7) and lands in the second with ay 3, which is shown as verse
    // 4.
    for(Data.Surah x:sl){ if(idx<acc+x.count){ s=x; ay=idx-acc; break;} acc+=x.count; }

    // آية اليوم
    LinearLayout verseCard=card();
    verseCard.addView(text("آية اليوم", 14, C.gold(), Typeface.BOLD));
    LinearLayout inner=new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL);
    inner.setBackground(C.round(C.SOFT,16,this));
    inner.setPadding(C.dp(this,14),C.dp(this,16),C.dp(this,14),C.dp(this,16));
    TextView vt=C.qtv(this, Data.ayah(this,s.n,ay+1), 26, C.INK, false);
    vt.setLineSpacing(C.dp(this,6),1.6f); vt.setGravity(Gravity.CENTER);
    inner.addView(vt);
    LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(-1,-2);
    ilp.topMargin=C.dp(this,10); verseCard.addView(inner,ilp);
    TextView src=text("سورة "+s.plain+" — الآية "+C.ar(ay+1), 12, C.MUTED, Typeface.NORMAL); src.setGravity(Gravity.CENTER); src.setPadding(0,C.dp(this,10),0,0);
    verseCard.addView(src);
    LinearLayout btns=new LinearLayout(this); btns.setOrientation(LinearLayout.HORIZONTAL);
    // Final copies for the click lambdas; an is the 1-based verse number that tafsir, sharing and
    // SurahActivity all use.
    final String sn=s.plain; final int an=ay+1; final int sno=s.n;
    TextView tf=outlineButton("التفسير"); TextView sh=outlineButton("مشاركة");
    tf.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("التفسير الميسر").setMessage(Tafsir.get(this,sno,an)).setPositiveButton("تم",null).show());
    sh.setOnClickListener(v->{ Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, Data.ayah(this,sno,an)+"\n\n[سورة "+sn+" — الآية "+an+"]"); startActivity(Intent.createChooser(i,"مشاركة")); });
    LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0,-2,1); btns.addView(tf,lp1);
    LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(0,-2,1); lp2.leftMargin=C.dp(this,8); btns.addView(sh,lp2);
    LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(-1,-2); blp.topMargin=C.dp(this,12); verseCard.addView(btns,blp);
    TextView open=button("اقرأ السورة كاملة", C.ACCENT, C.onGold());
    open.setOnClickListener(v->{ Intent i=new Intent(this,SurahActivity.class); i.putExtra("surah",sno); i.putExtra("ayah",an); startActivity(i); });
    LinearLayout.LayoutParams olp=new LinearLayout.LayoutParams(-1,-2); olp.topMargin=C.dp(this,10); verseCard.addView(open,olp);

    root.addView(verseCard, lp(0,0,0,12));

    // ---- دعاء اليوم (يستخدم أذكار موجودة فقط — لا تأليف أدعية) ----
    List<Data.Dhikr> azDua = new ArrayList<>();
    for(Data.DhikrCat cat: Data.azkar(this)) for(Data.Dhikr d: cat.items){
      String t=d.t.trim(), r=d.r==null?"":d.r.trim();
      // Keeps only short texts with a non-blank source, and skips entries whose source begins with
      // the surah prefix or whose text opens as a narration rather than a supplication.
      if(t.length()==0||t.length()>=300||r.length()==0||r.startsWith("سورة")) continue;
      if(t.startsWith("قال ")||t.startsWith("عن ")||t.startsWith("روى")) continue;
      // An entry qualifies when its text contains one of these supplication phrases, including the
      // escaped literals, or when it opens with the vocative prefix.
      if(t.contains("اللهم")||t.contains("\u0627\u0644\u0644\u0651\u064e\u0647\u064f\u0645\u0651")||t.contains("رب")||t.contains("أعوذ")||t.contains("\u0623\u064e\u0639\u064f\u0648\u0630\u064f")||t.contains("حسبي")||t.startsWith("يا ")){
        azDua.add(d);
      }
    }
    // A one-element array lets the share lambda below read the chosen entry; it stays null when no
    // entry passed the filter.
    final Data.Dhikr[] dua = new Data.Dhikr[1];
    if(!azDua.isEmpty()){
      // A different multiplier on the same seed makes the supplication vary independently of the
      // verse while still staying fixed for the day.
      int duaIdx = (int)(((long)seed*40503L)%azDua.size());
      Data.Dhikr d = azDua.get(duaIdx); dua[0]=d;
      LinearLayout dc=card();
      dc.addView(text("دعاء اليوم", 14, C.gold(), Typeface.BOLD));
      TextView dt=text(d.t.trim(), 20, C.INK, Typeface.NORMAL); dt.setLineSpacing(0, 1.45f); dt.setGravity(Gravity.RIGHT); dt.setPadding(0,C.dp(this,10),0,C.dp(this,6));
      dc.addView(dt);
      // d.r passed the non-blank filter above, so it is non-null here.
      if(d.r.length()>0){ TextView dr=text("المصدر: "+d.r, 12, C.MUTED, Typeface.NORMAL); dc.addView(dr); }
      root.addView(dc, lp(0,0,0,12));
    }

    // ---- مشاركة آية ودعاء اليوم ----
    TextView sapp = button("ساهم في الأجر - مشاركة", C.ACCENT, C.onGold());
    sapp.setOnClickListener(v->{ Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain");
      // The supplication line is appended only when one was picked.
      i.putExtra(Intent.EXTRA_TEXT, "آية اليوم: "+Data.ayah(this,sno,an)+" ("+sn+" - "+an+")"+(dua[0]==null?"":"\n\nدعاء اليوم: "+dua[0].t.trim())); startActivity(Intent.createChooser(i,"مشاركة")); });
    root.addView(sapp, lp(0,0,0,12));

    // ---- علّم أنك أنجزت ورد اليوم (سلسلة الأيام المستمرة) ----
    String today = "done_"+now.get(Calendar.YEAR)+"_"+now.get(Calendar.DAY_OF_YEAR);
    boolean done = Data.prefs(this).getBoolean(today,false);
    TextView markBtn = button(done?"أنجزت ورد اليوم":"علّم أنك أنجزت ورد اليوم", done?C.PRIMARY:C.SOFT, done? 0xFFFFFFFF : C.INK);
    TextView sc=text("أيام متتالية: "+streak(), 13, C.MUTED, Typeface.NORMAL); sc.setGravity(Gravity.CENTER);
    markBtn.setOnClickListener(v->{
      // Reads the stored value again instead of the captured done, so repeated taps keep toggling
      // correctly.
      boolean nd=!Data.prefs(this).getBoolean(today,false);
      Data.prefs(this).edit().putBoolean(today,nd).apply();
      markBtn.setText(nd?"أنجزت ورد اليوم":"علّم أنك أنجزت ورد اليوم");
      markBtn.setBackground(C.pill(this, nd?C.PRIMARY:C.SOFT));
      markBtn.setTextColor(nd?0xFFFFFFFF:C.INK);
      sc.setText("أيام متتالية: "+streak());
    });
    root.addView(markBtn, lp(0,0,0,12));
    root.addView(sc, lp(0,0,0,0));
  }

  // عدد الأيام المستمرة
  private int streak(){
    int streak=0; Calendar cc=Calendar.getInstance();
    // Today counts only if it is done, but an unfinished today does not break the streak: counting
    // continues from yesterday back to the first day without a done flag.
    if(Data.prefs(this).getBoolean("done_"+cc.get(Calendar.YEAR)+"_"+cc.get(Calendar.DAY_OF_YEAR),false)) streak++;
    cc.add(Calendar.DAY_OF_YEAR,-1);
    while(Data.prefs(this).getBoolean("done_"+cc.get(Calendar.YEAR)+"_"+cc.get(Calendar.DAY_OF_YEAR),false)){ streak++; cc.add(Calendar.DAY_OF_YEAR,-1); }
    return streak;
  }

  private TextView outlineButton(String label){
    TextView b=C.tv(this,label,14,C.INK,Typeface.BOLD);
    GradientDrawable d=new GradientDrawable(); d.setColor(0x00000000); d.setCornerRadius(C.dp(this,100));
    // Transparent fill with a one-dp border, kept to at least one pixel so it never vanishes on
    // low densities, and a large radius for rounded pill ends.
    d.setStroke(Math.max(1, C.dp(this,1)), C.LINE); b.setBackground(d);
    b.setGravity(Gravity.CENTER); b.setPadding(C.dp(this,14),C.dp(this,11),C.dp(this,14),C.dp(this,11));
    return b;
  }
}
