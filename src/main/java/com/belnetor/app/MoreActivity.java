/*
 * Builds the "More" tab: a scrolling list of every app section, grouped under headings, between a
 * header and the bottom bar. buildContent assembles the page, and buildItems fills the shared
 * items list with a logo card, section headings and tappable rows. The inner Adapter reads that
 * list directly and adds one footer position after it. Each row carries either a target activity
 * or a Runnable, and open() dispatches a tap to one of them. Views are recycled per view type, so
 * each builder rebuilds only what changes between items.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** المزيد — قائمة بأقسام التطبيق: القرآن، والعبادة، والقصص والدعاء، وأخرى، والتطبيق وإعداداته. */
public class MoreActivity extends BaseActivity {

    /**
     * View-type codes stored in Item.type and returned by getItemViewType; they must stay 0..3
     * because getViewTypeCount reports 4.
     */
    private static final int T_TOP = 0, T_SECTION = 1, T_ROW = 2;
    // الشريط الختامي نوعٌ مستقل كي لا يُعاد استخدامه كعنوان قسم ولا العكس
    private static final int T_FOOT = 3;

    /**
     * One list entry. Section entries use only title. Rows use icon, title and optional sub, plus
     * act or run; run wins over act when both are set.
     */
    private static final class Item {
        final int type, icon; final String title, sub; final Class<?> act; final Runnable run;
        Item(int type,int icon,String t,String s,Class<?> act,Runnable run){this.type=type;this.icon=icon;title=t;sub=s;this.act=act;this.run=run;}
    }
    /**
     * Source of truth for the adapter, with no copy kept; the footer is not stored here but added
     * as position items.size().
     */
    private final List<Item> items = new ArrayList<>();

    @Override protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        buildContent();
    }

    @Override protected boolean canRebuild(){return true;}
    @Override protected String currentTab(){return "more";}
    /**
     * The list gets height 0 with weight 1, so it fills whatever space the header and bottom bar
     * leave. Clip-to-padding off lets rows scroll under the padding instead of being cut at it,
     * and the transparent selector hides the default press highlight.
     */
    @Override protected void buildContent(){
        LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setBackgroundColor(C.BG);
        page.addView(header("المزيد"),new LinearLayout.LayoutParams(-1,-2));
        ListView lv=new ListView(this);lv.setDivider(null);lv.setDividerHeight(0);lv.setSelector(new ColorDrawable(0));
        lv.setClipToPadding(false);lv.setPadding(C.dp(this,14),C.dp(this,10),C.dp(this,14),C.dp(this,24));lv.setVerticalScrollBarEnabled(false);
        lv.setAdapter(new Adapter());
        page.addView(lv,new LinearLayout.LayoutParams(-1,0,1f));
        page.addView(bottomBar(),new LinearLayout.LayoutParams(-1,-2));
        setContentView(page);pageRoot=page;
        buildItems();
    }

    /**
     * Clearing first means calling this again rebuilds the list rather than appending duplicates.
     */
    private void buildItems(){
        items.clear();
        // Type 0 is T_TOP: the logo card, always at position 0, with no text or action.
        items.add(new Item(T_TOP,0,null,null,null,null));
        items.add(new Item(T_SECTION,0,"القرآن",null,null,null));
        row(R.drawable.ic_book,"المصحف","604 صفحات وتفسير",MushafActivity.class);
        row(R.drawable.ic_search,"البحث","ابحث في الآيات والأحاديث والأذكار",SearchActivity.class);
        row(R.drawable.ic_chat,"أحاديث","صحيح البخاري",HadithActivity.class);
        // Counts come from Data at build time, so the subtitle reflects the data as of the last
        // buildItems call.
        row(R.drawable.ic_headphones,"السماع",Data.count(this,"reciters")+" قارئ",RecitersActivity.class);
        row(R.drawable.ic_bookmark,"المحفوظات","ما حفظته للرجوع إليه",SavedActivity.class);
        // علاماتُ المصحف شاشةٌ غيرُ «المحفوظات»
        row(R.drawable.ic_bookmark,"علامات المصحف","الآيات اللي علّمتها في المصحف",BookmarksActivity.class);
        row(R.drawable.ic_download,"السور المنزّلة","استمع بدون إنترنت",DownloadsActivity.class);
        items.add(new Item(T_SECTION,0,"العبادة",null,null,null));
        row(R.drawable.ic_dua,"الأذكار","حصن المسلم كامل",AdhkarActivity.class);
        row(R.drawable.ic_beads,"السبحة","عداد إلكتروني",TasbeehActivity.class);
        row(R.drawable.ic_mosque,"مواقيت الصلاة","المواقيت والقبلة",PrayerActivity.class);
        row(R.drawable.ic_sun,"ورد اليوم","آية ودعاء كل يوم",DailyActivity.class);
        row(R.drawable.crescent_tile,"مواسم العبادة","رمضان والجمعة",SeasonsActivity.class);
        row(R.drawable.ic_check,"إنجازاتي","متابعة أعمالك",FollowActivity.class);
        row(R.drawable.ic_dua,"صدقة جارية","التطبيق صدقة — شاركه",SadaqahActivity.class);
        items.add(new Item(T_SECTION,0,"القصص والدعاء",null,null,null));
        // تُعرَض أعدادها من البيانات لا أرقامًا مكتوبة
        row(R.drawable.ic_layers,"قصص الأنبياء",Data.count(this,"stories")+" قصة بالترتيب",StoriesActivity.class);
        row(R.drawable.ic_book,"السيرة النبوية",Data.count(this,"seerah")+" بابًا بالترتيب",SeerahActivity.class);
        row(R.drawable.ic_dua,"الدعاء للمتوفى","أدعية بأسانيدها",DuaActivity.class);
        items.add(new Item(T_SECTION,0,"أخرى",null,null,null));
        row(R.drawable.ic_note,"ملاحظاتي","دفتر خاص على جهازك",NotesActivity.class);
        items.add(new Item(T_SECTION,0,"التطبيق",null,null,null));
        row(R.drawable.ic_book,"عن التطبيق","الإصدار والدعاء",AboutActivity.class);
        // يفتح «عن التطبيق» على قسم المصادر
        items.add(new Item(T_ROW,R.drawable.ic_layers,"مصادر المحتوى","من أين جاء كل نص",null,()->{
            // The extra tells AboutActivity which part to show; the logo card uses the same key
            // with "dev".
            Intent it=new Intent(this,AboutActivity.class);it.putExtra("focus","sources");startActivity(it);}));
        // يشارك نصّ التطبيق
        items.add(new Item(T_ROW,R.drawable.ic_chat,"ساهم في الأجر","شارك التطبيق مع من تحب",null,this::shareApp));
        row(R.drawable.ic_settings,"الإعدادات","المظهر والأذان والتنبيهات",SettingsActivity.class);
    }
    /**
     * Shortcut for the common case: a row that only launches an activity, with no Runnable.
     */
    private void row(int icon,String t,String sub,Class<?> act){items.add(new Item(T_ROW,icon,t,sub,act,null));}

    /**
     * Wrapping in a chooser makes the system show the share-target picker each time instead of
     * reusing a default app.
     */
    private void shareApp(){
        Intent share=new Intent(Intent.ACTION_SEND);share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,Data.shareText());
        startActivity(Intent.createChooser(share,"شارك التطبيق"));
    }
    /**
     * Rows with neither run nor act do nothing when tapped.
     */
    private void open(Item it){ if(it.run!=null) it.run.run(); else if(it.act!=null) startActivity(new Intent(this,it.act)); }

    private final class Adapter extends BaseAdapter {
        /**
         * For example, with 25 items the list has 26 positions, and position 25 is the footer.
         */
        @Override public int getCount(){return items.size()+1;} // +1 شريط ختامي
        /**
         * Returns null for the footer position, since it has no Item.
         */
        @Override public Item getItem(int p){return p<items.size()?items.get(p):null;}
        @Override public long getItemId(int p){return p;} @Override public int getViewTypeCount(){return 4;}
        /**
         * Keeping the footer as its own type stops the list from handing a footer view to
         * section(), which would accept any TextView.
         */
        @Override public int getItemViewType(int p){ return p>=items.size()?T_FOOT:items.get(p).type; }
        /**
         * Headings and the footer are non-clickable; the top card and rows stay enabled.
         */
        @Override public boolean isEnabled(int p){ int t=getItemViewType(p); return t!=T_SECTION && t!=T_FOOT; }
        @Override public View getView(int p,View convert,ViewGroup parent){
            if(p>=items.size()) return foot(convert);
            Item it=items.get(p);
            if(it.type==T_TOP) return top(convert);
            if(it.type==T_SECTION) return section(convert,it.title);
            return rowView(convert,it);
        }
    }
    /** يعيد استخدام الصفّ المُعاد إن كان صفًّا، وإلا يبنيه، ثم يملؤه ببيانات العنصر. */
    private View rowView(View convert, final Item it){
        LinearLayout r; LinearLayout ib; TextView tv; TextView st;
        if(convert instanceof LinearLayout && convert.getId()==R.id.more_row){
            r=(LinearLayout)convert; ib=(LinearLayout)r.getChildAt(0);
            LinearLayout txt=(LinearLayout)r.getChildAt(1);
            tv=(TextView)txt.getChildAt(0); st=(TextView)txt.getChildAt(1);
        } else {
            r=new LinearLayout(MoreActivity.this); r.setId(R.id.more_row); r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0,C.dp(MoreActivity.this,11),0,C.dp(MoreActivity.this,11));
            ib=new LinearLayout(MoreActivity.this); ib.setOrientation(LinearLayout.VERTICAL); r.addView(ib);
            LinearLayout txt=new LinearLayout(MoreActivity.this); txt.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1f); tp.leftMargin=C.dp(MoreActivity.this,12); tp.rightMargin=C.dp(MoreActivity.this,8);
            tv=text("",16,C.INK,Typeface.BOLD); tv.setGravity(Gravity.RIGHT); txt.addView(tv);
            st=text("",12,C.MUTED,Typeface.NORMAL); st.setGravity(Gravity.RIGHT);
            st.setPadding(0,C.dp(MoreActivity.this,3),0,0); txt.addView(st); r.addView(txt,tp);
            r.addView(icon(R.drawable.ic_chevron,C.MUTED,18));
            r.setBackground(new Hairline(C.LINE));
        }
        // The icon box is emptied on every bind because a recycled row may still show a previous
        // item's tile.
        if(ib.getChildCount()>0) ib.removeAllViews();
        // «مواسم العبادة» تُرسم بلوحة الهلال لا بأيقونة عادية
        ib.addView(it.icon==R.drawable.crescent_tile
            ? C.tileArt(MoreActivity.this,it.icon,C.SOFT)
            : C.tile(MoreActivity.this,it.icon,C.gold(),C.SOFT));
        tv.setText(it.title);
        // A null or empty subtitle is set to GONE rather than INVISIBLE, so it takes no space and
        // the title sits alone in the row.
        if(it.sub!=null && it.sub.length()>0){st.setText(it.sub);st.setVisibility(View.VISIBLE);}
        else st.setVisibility(View.GONE);
        // The listener is set on every bind, not only at creation, so a recycled row opens its new
        // item instead of the old one.
        r.setOnClickListener(v->open(it));
        return r;
    }
    /** رأس «المزيد»: بطاقة بشعار التطبيق تفتح شاشة «عن التطبيق» على قسم المطوّر. */
    private View top(View convert){
        LinearLayout cardRow;
        // The card content never varies, so a recycled card is returned untouched and all
        // building, including its click action, happens once.
        if(convert instanceof LinearLayout && convert.getId()==R.id.more_top){
            cardRow=(LinearLayout)convert;
        } else {
            cardRow=new LinearLayout(MoreActivity.this); cardRow.setId(R.id.more_top); cardRow.setOrientation(LinearLayout.HORIZONTAL);
            cardRow.setGravity(Gravity.CENTER_VERTICAL);
            cardRow.setBackground(C.cardBg(MoreActivity.this));
            cardRow.setPadding(C.dp(MoreActivity.this,16),C.dp(MoreActivity.this,16),C.dp(MoreActivity.this,16),C.dp(MoreActivity.this,16));
            FrameLayout icf=new FrameLayout(MoreActivity.this);
            icf.setBackground(C.round(C.SOFT,20,MoreActivity.this));
            FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(C.dp(MoreActivity.this,64),C.dp(MoreActivity.this,64));
            ip.gravity=Gravity.CENTER; icf.addView(C.art(MoreActivity.this,R.drawable.ic_launcher,32),ip);
            LinearLayout.LayoutParams icp=new LinearLayout.LayoutParams(C.dp(MoreActivity.this,64),C.dp(MoreActivity.this,64));
            // Icon frame and layout params are both 64dp square; the 32-size launcher art is
            // centred inside the frame.
            icp.leftMargin=C.dp(MoreActivity.this,4); cardRow.addView(icf,icp);
            LinearLayout txt=new LinearLayout(MoreActivity.this); txt.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1f); tp.leftMargin=C.dp(MoreActivity.this,14); tp.rightMargin=C.dp(MoreActivity.this,8);
            TextView name=text("المُطوّ" + "ِر",18,C.INK,Typeface.BOLD); name.setGravity(Gravity.RIGHT); txt.addView(name);
            TextView sub=text("من صنع التطبيق",12,C.MUTED,Typeface.NORMAL); sub.setGravity(Gravity.RIGHT); sub.setPadding(0,C.dp(MoreActivity.this,4),0,0); txt.addView(sub);
            cardRow.addView(txt,tp);
            cardRow.addView(icon(R.drawable.ic_chevron,C.MUTED,20));
            cardRow.setOnClickListener(v->{Intent it=new Intent(MoreActivity.this,AboutActivity.class);it.putExtra("focus","dev");startActivity(it);});
        }
        return cardRow;
    }
    /**
     * Padding and style are applied only when a new view is created. The text is set on every call
     * because a recycled heading may belong to another section.
     */
    private View section(View convert,String t){
        TextView tv;
        if(convert instanceof TextView){ tv=(TextView)convert; }
        else { tv=text(t,13,C.gold(),Typeface.BOLD); tv.setGravity(Gravity.RIGHT);
            tv.setPadding(C.dp(this,4),C.dp(this,16),C.dp(this,4),C.dp(this,6)); }
        tv.setText(t); return tv;
    }
    /**
     * The footer text is fixed, so a recycled footer is returned unchanged.
     */
    private View foot(View convert){
        TextView tv;
        if(convert instanceof TextView){ tv=(TextView)convert; }
        else { tv=text("مجاني تماماً • بدون إعلانات • بدون تتبع",11,C.MUTED,Typeface.NORMAL); tv.setGravity(Gravity.CENTER);
            tv.setPadding(0,C.dp(this,18),0,C.dp(this,6)); }
        return tv;
    }

    /** خطّ فاصلٍ سفليّ. */
    private static final class Hairline extends Drawable {
        /**
         * c is only copied into the paint color. Stroke width has no effect on the filled rect
         * that draw() paints.
         */
        private final Paint p=new Paint(); private final int c;
        Hairline(int c){this.c=c;p.setColor(c);p.setStrokeWidth(1f);}
        /**
         * Fills a one-pixel-high strip along the bottom edge of the bounds, leaving the rest of
         * the row background clear.
         */
        @Override public void draw(Canvas cv){ cv.drawRect(getBounds().left,getBounds().bottom-1,getBounds().right,getBounds().bottom,p); }
        @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(ColorFilter cf){p.setColorFilter(cf);}
        /**
         * Reported as translucent because most of the bounds stay unpainted.
         */
        @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}
    }
}
