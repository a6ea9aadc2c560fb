/*
 * Builds a SpannableStringBuilder from text and applies foreground color spans, either at given
 * ranges or at '#'-marked segments.
 */
package galdevio.span;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class ColoredText {
	private SpannableStringBuilder text;
	public ColoredText(CharSequence text){
		this.text=new SpannableStringBuilder(text);
		
	}
	/**
	 * Text between each pair of '#' markers is colored with the given color; the markers are removed.
	 */
	public ColoredText(CharSequence text,int colorid){
		// Null input returns without building any text.
		if(text==null) return;
		String strText=text.toString();
		if(strText.contains("#")){
			String[]items=strText.split("#");
			int itempos[]=new int[items.length];
			int pos=0;
			String strColorString="";
			// itempos holds each piece's end offset in the joined text; for "a#b#c" the pieces a,
			// b and c give offsets 1, 2, 3 and the text "abc".
			for(int i=0;i<items.length;i++){
				pos+=items[i].length();
				strColorString+=items[i];
				itempos[i]=pos;
			}
			this.text=new SpannableStringBuilder(strColorString);
			// Each pair of offsets bounds one colored span, so in the example [1, 2) colors "b";
			// an unpaired last offset is ignored.
			for(int i=0;i<itempos.length/2;i++){
				setColorSpan(colorid,itempos[i*2], itempos[i*2+1]);
			}
		}else{
			this.text=new SpannableStringBuilder(text);
		}
		
	}
	public ColoredText setColorSpan(int color,int start,int end){
		text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}
	public CharSequence getText(){
		return this.text;
	}
	@Override
	public String toString() {
		return text.toString();
	}
}
