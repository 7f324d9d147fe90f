/*
 * Ranks candidate words against a sequence of touch points. Each word's letters are aligned with
 * the taps on a staggered QWERTY grid, and context byte and gain deltas are added to that fit.
 * align produces the alignment cost and its edit counts, score folds these into one value where
 * higher is better, and choose returns the index of the best word. The static block fills the key
 * coordinates once, before any call.
 */
package dravilio;

import java.text.Normalizer;
import java.util.Locale;

public final class TouchRerankRules {
    private TouchRerankRules() {}
    public static final double KEEP=4.65, MISSING=1.48, EXTRA=4.26, SWAP_EXTRA=1.0, SWAPPED=5.07, GAIN=1.01, BYTE=23.33, NOT_OPEN=1.74, NOT_A_KEY=6.0, INS=4.0, DEL=4.0, SX=0.45, SY=0.55;
    public static final double NEW_WORD_KEEP=8.0, SHORT_NEW_WORD_KEEP=14.0;
    /**
     * Rows start 0, 0.5 and 1.5 keys in, so 'a' sits at x 0.5, y 1 and 'z' at x 1.5, y 2.
     */
    static final String[] ROWS={"qwertyuiop","asdfghjkl","zxcvbnm"}; static final double[] ROW_START={0,.5,1.5}; static final double[] KX=new double[26], KY=new double[26];
    static { for(int r=0;r<3;r++) for(int c=0;c<ROWS[r].length();c++){ KX[ROWS[r].charAt(c)-'a']=ROW_START[r]+c; KY[ROWS[r].charAt(c)-'a']=r; } }
    public static String letters(String s){ String n=Normalizer.normalize(s.toLowerCase(Locale.ROOT),Normalizer.Form.NFD); StringBuilder b=new StringBuilder(); for(int i=0;i<n.length();i++){char ch=n.charAt(i); if(Character.getType(ch)!=Character.NON_SPACING_MARK && Character.isLetter(ch)) b.append(ch);} return b.toString(); }
    /**
     * A tap exactly on the key costs 0. A tap 0.45 keys to the side costs 0.2025/0.405 = 0.5, and
     * non-letters cost a flat NOT_A_KEY.
     */
    static double tapCost(char keyChar,double x,double y){ if(keyChar<'a'||keyChar>'z') return NOT_A_KEY; double dx=x-KX[keyChar-'a'], dy=y-KY[keyChar-'a']; return dx*dx/(2*SX*SX)+dy*dy/(2*SY*SY); }
    /**
     * dp[i][j] is the cheapest alignment of the first i letters with the first j taps. Op code 1
     * is a letter matched to a tap, 2 a letter with no tap (DEL), 3 a tap with no letter (INS),
     * and 4 two transposed taps. On ties the earlier option is kept.
     */
    public static double[] align(String word,double[] x,double[] y){ int n=word.length(),m=x.length; double[][] dp=new double[n+1][m+1]; byte[][] op=new byte[n+1][m+1]; double[][] need=new double[n][m]; for(int i=0;i<n;i++)for(int j=0;j<m;j++)need[i][j]=tapCost(word.charAt(i),x[j],y[j]); for(int i=0;i<=n;i++)for(int j=0;j<=m;j++){ if(i==0&&j==0)continue; double best=1e9; byte bo=0; if(i>0&&j>0){double c=dp[i-1][j-1]+need[i-1][j-1]; if(c<best){best=c;bo=1;}} if(i>0){double c=dp[i-1][j]+DEL; if(c<best){best=c;bo=2;}} if(j>0){double c=dp[i][j-1]+INS; if(c<best){best=c;bo=3;}} if(i>1&&j>1){double c=dp[i-2][j-2]+need[i-1][j-2]+need[i-2][j-1]+SWAP_EXTRA; if(c<best){best=c;bo=4;}} dp[i][j]=best; op[i][j]=bo; }
      int i=n,j=m,mis=0,ex=0,sw=0; while(i>0||j>0){byte z=op[i][j]; if(z==1){i--;j--;} else if(z==2){mis++;i--;} else if(z==3){ex++;j--;} else {sw++;i-=2;j-=2;}}
      return new double[]{dp[n][m],mis,ex,sw}; }
    /**
     * byteDelta is scaled by BYTE/255, and any negative byteDelta costs NOT_OPEN more. gainDelta
     * is converted to efolds at 12 per efold.
     */
    public static double score(String word,double[] x,double[] y,int byteDelta,int gainDelta,boolean current){ double[] a=align(letters(word),x,y); return -a[0]+BYTE*byteDelta/255.0-(byteDelta<0?NOT_OPEN:0)+GAIN*gainDelta/TapRecorrectRules.GAIN_PER_EFOLD-MISSING*a[1]-EXTRA*a[2]-SWAPPED*a[3]+(current?KEEP:0); }
    public static int choose(String[] words,double[] x,double[] y,int[] byteDelta,int[] gainDelta,int current){ return choose(words,x,y,byteDelta,gainDelta,current,false); }
    /**
     * Null words are skipped, and -1 means every word was null. The first non-null word is always
     * taken, even with a negative score. Index 0 gets a bonus when untypedOpenWord is set, which
     * is larger for three letters or fewer.
     */
    public static int choose(String[] words,double[] x,double[] y,int[] byteDelta,int[] gainDelta,int current,boolean untypedOpenWord){ int best=-1; double bestScore=0; for(int i=0;i<words.length;i++){ if(words[i]==null)continue; double s=score(words[i],x,y,byteDelta[i],gainDelta[i],i==current)+(i==0&&untypedOpenWord?(letters(words[0]).length()<=3?SHORT_NEW_WORD_KEEP:NEW_WORD_KEEP):0); if(best<0||s>bestScore){best=i; bestScore=s;} } return best; }
}
