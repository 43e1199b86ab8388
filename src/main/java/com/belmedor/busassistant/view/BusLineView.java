/*
 * Draws a bus route as a snaking chain of stations and lets the user pick a start and an end
 * station by tapping. onMeasure must run before onDraw, because it sets the spacing, padding and
 * row count that onDraw uses. Odd rows run left to right and even rows run right to left, joined
 * by vertical connectors. Each point is drawn with its segment, its name written vertically below
 * and any matching buses above. onDraw records each point's screen centre in pointList, and
 * onSingleTapUp uses that list to find which station was tapped and report it to the registered
 * listeners.
 */
package com.belmedor.busassistant.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.info.BusState;
import com.belmedor.busassistant.info.LineStationInfo;
import com.belmedor.busassistant.info.RoadState;
import com.belmedor.busassistant.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
public class BusLineView extends View implements GestureDetector.OnGestureListener {

	private Context context;
	// Defaults to 34 only until setStations replaces it with the station count; the constructors
	// size lineColors from it.
	int total =34;// 总个数
	int linePointNum =6;// 每行个数
	// Set only in onMeasure, so it stays 0 and onDraw draws nothing until the view has been
	// measured.
	int lineNum = 0;// 行数
 	Paint paint;
	Paint linePaint;
	TextPaint textPaint;
	TextPaint numPaint;
	private GestureDetector detector;
	private int mFontHeight;
	// pointSpace, lineSpace, paddingleft and paddingTop are all computed in onMeasure from the
	// measured width and the font height.
	float pointSpace;
	float lineSpace;
	float paddingleft;
	float paddingTop;
	// startIndex and endIndex are positions in pointList, with -1 meaning nothing is selected.
	private int startIndex;
	private int endIndex;
	private Canvas canv;
	// Colour per segment: entry i colours the line leaving station i, including the row-end
	// connector after it. setRoadCondition recolours entries and setStations resets them all to
	// green.
	private int[] lineColors;
	List<LineStationInfo> stationList=new ArrayList<LineStationInfo>();
	// Screen centres of the drawn points, in route order. The list is rebuilt on every draw, so
	// taps before the first draw find no station.
	private List<ViewPoint> pointList =new ArrayList<ViewPoint>();
	// Null or empty means no buses are drawn.
	private ArrayList<BusState> busStates = null;

	public BusLineView(Context context) {
		super(context);
		this.context=context;
		AppContext.printLog("HelloView(Context context)" + this.getHeight() + "   " + this.getWidth());
		startIndex=-1;
		endIndex=-1;
		detector=new GestureDetector(context, this);
		lineColors=new int[total];
		for(int i=0;i<lineColors.length;i++)lineColors[i]=context.getResources().getColor( R.color.green);
	}

	public BusLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		AppContext.printLog("HelloView(Context context,AttributeSet attrs)" + this.getHeight() + "   " + this.getWidth());
		startIndex=-1;
		endIndex=-1;
		detector=new GestureDetector(context, this);
		lineColors=new int[total];
		for(int i=0;i<lineColors.length;i++)lineColors[i]=context.getResources().getColor( R.color.green);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		AppContext.printLog("绘图------------------------------");
		canv=canvas;
		
		canv.drawColor(Color.TRANSPARENT);
		initPaint();// 初始化画笔及参数

		initLinePaint();
		initTextPaint();
		// Clearing first makes pointList.size() equal the index of the station about to be drawn.
		// That size then picks the segment colour and the stationList entry.
		pointList.clear();
		for (int i = 1; i <= lineNum; i++) {
			
			// Example with total 13 and linePointNum 6: onMeasure gives lineNum 2 and the
			// remainder is 1, so row 2 takes 6 + 1 = 7 points instead of a separate one-point row.
			int lineTempNum = lineNum == i && total % linePointNum > 0 ? total % linePointNum : linePointNum;// 每行的点数
			// 如果是最后一行且总个数对临界点余1的话，该行增加一个点数
			lineTempNum = lineNum == i && (total % linePointNum == 1) ? linePointNum + 1 : lineTempNum;
			// Odd rows place point j at column j. Even rows place it at column linePointNum - j,
			// so an even row starts directly below the previous row's right-hand connector.
			if (i % 2 == 1) {
				for (int j = 0; j < lineTempNum; j++) {
					// The last station gets no outgoing segment; each segment runs from this point
					// one column onward.
					if (pointList.size() < total - 1) {		
						linePaint.setColor(lineColors[pointList.size()]);
		               canvas.drawLine(paddingleft + pointSpace * j, paddingTop + lineSpace * (i - 1), paddingleft + pointSpace * (j + 1),
		               paddingTop + lineSpace * (i - 1), linePaint);
					}

					paint.setColor(getResources().getColor(R.color.red));
					Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.no_right);
					drawImage(canvas, bitmap, paddingleft + pointSpace * j, paddingTop + lineSpace * (i - 1), paint);
					// 保存点的坐标到列表中
					pointList.add(new ViewPoint(paddingleft + pointSpace * j, paddingTop + lineSpace * (i - 1)));
					//显示站点名称
					if(stationList.size()>=pointList.size())
					{
						// Example: a 12-character name becomes desc1 = characters 0 to 4 and desc2
						// = characters 5 to 8 plus the marker. A 7-character name gives desc1 = 5
						// characters and desc2 = the last 2.
						String desc1=stationList.get(pointList.size()-1).stationName;//默认显示完整站名
						String desc2="";
						if(stationList.get(pointList.size()-1).stationName.length()>5)//如果大于5个字则分为两段显示
						{
							desc1=stationList.get(pointList.size()-1).stationName.substring(0, 5);
							if(stationList.get(pointList.size()-1).stationName.length()>10)//大于10个字则第二段只显示4个字并加一个“┇”
							{
								desc2=stationList.get(pointList.size()-1).stationName.substring(5,9)+"┇";
							}else
							{
								desc2=stationList.get(pointList.size()-1).stationName.substring(5);
							}
						}
						textPaint.setColor(Color.BLACK);
	    				// verticalText puts one character per line, so the StaticLayout stacks the
	    				// name downward. desc1 sits 8dp left of the point and desc2 8dp right,
	    				// both starting 10dp below it.
	    				StaticLayout layout1 = new StaticLayout(verticalText(desc1), textPaint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
	    				canvas.save();  //必须设置save()  restore();
	    				canvas.translate(paddingleft + pointSpace * j-AppUtil.dip2px(context, 8), paddingTop + lineSpace * (i - 1)+AppUtil.dip2px(context, 10));
	    				layout1.draw(canvas);
	    				canvas.restore();    
				    				
						// desc2 still holds its initial literal unless the name is longer than 5
						// characters, so a second column appears only for longer names.
						if(desc2!="") //显示第二段字
	    				{
	    					StaticLayout layout2 = new StaticLayout(verticalText(desc2), textPaint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		    				canvas.save();  //必须设置save()  restore();
		    				canvas.translate(paddingleft + pointSpace * j+AppUtil.dip2px(context, 8), paddingTop + lineSpace * (i - 1)+AppUtil.dip2px(context, 10));
		    				layout2.draw(canvas);
		    				canvas.restore();  
	    				}
					}
					//显示车辆
					if(stationList.size()>0)
					{
						// Buses are anchored 15dp above the point. true tells addBuses the row
						// runs rightward, so buses are shifted toward the next station.
						addBuses(true,canvas,paint,stationList.get(pointList.size()-1).labelNo,new ViewPoint(paddingleft + pointSpace * j, paddingTop + lineSpace * (i - 1)-AppUtil.dip2px(context, 15)));
					}
					
					AppContext.printLog("绘制行:" + i + " 点:" + j);
				}
				// The last point of a full row sits at column lineTempNum - 1, and its segment
				// reaches column lineTempNum. The connector drops from there to the next row. It
				// starts 2dp higher so it meets the horizontal stroke, and it takes the last
				// station's colour.
				if (i < lineNum) {
					linePaint.setColor(lineColors[pointList.size() - 1]);
					canvas.drawLine(paddingleft + pointSpace * lineTempNum, paddingTop + lineSpace * (i - 1)-AppUtil.dip2px(context, 2), paddingleft + pointSpace
							* lineTempNum, paddingTop + lineSpace * i, linePaint);
				}
			} else {
				for (int j = 0; j < lineTempNum; j++) {
					if (pointList.size() < total - 1) {
						linePaint.setColor(lineColors[pointList.size()]);
						// Example with linePointNum 6: j = 0 starts at column 6, where the
						// previous connector ended, and the segment runs left to column 5.
						canvas.drawLine(paddingleft + linePointNum * pointSpace - pointSpace * j, paddingTop + lineSpace * (i - 1),
								paddingleft + linePointNum * pointSpace - pointSpace * (j + 1), paddingTop + lineSpace * (i - 1), linePaint);
					}
					paint.setColor(getResources().getColor(R.color.red));
					try {
						// 将资源转换为图片
						Bitmap img = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_left);
						drawImage(canvas, img, linePointNum * pointSpace - pointSpace * j + paddingleft, paddingTop + lineSpace * (i - 1),
								paint);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// 保存点的坐标到列表中
					pointList.add(new ViewPoint(linePointNum * pointSpace - pointSpace * j + paddingleft, paddingTop + lineSpace * (i - 1)));
					//显示站点名称					
					if(stationList.size()>=pointList.size())
					{
						String desc1=stationList.get(pointList.size()-1).stationName;//默认显示完整站名
						String desc2="";
						if(stationList.get(pointList.size()-1).stationName.length()>5)//如果大于5个字则分为两段显示
						{
							desc1=stationList.get(pointList.size()-1).stationName.substring(0, 5);
							if(stationList.get(pointList.size()-1).stationName.length()>10)//大于10个字则第二段只显示4个字并加一个“┇”
							{
								desc2=stationList.get(pointList.size()-1).stationName.substring(5,9)+"┇";
							}else
							{
								desc2=stationList.get(pointList.size()-1).stationName.substring(5);
							}
						}
						textPaint.setColor(Color.BLACK);
	    				StaticLayout layout1 = new StaticLayout(verticalText(desc1), textPaint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
	    				canvas.save();  //必须设置save()  restore();
	    				canvas.translate(linePointNum * pointSpace - pointSpace * j  + paddingleft-AppUtil.dip2px(context, 8), paddingTop + lineSpace * (i - 1)+AppUtil.dip2px(context, 10));
	    				layout1.draw(canvas);
	    				canvas.restore();	    				
	    				
						if(desc2!="") //显示第二段字
	    				{
	    					StaticLayout layout2 = new StaticLayout(verticalText(desc2), textPaint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		    				canvas.save();  //必须设置save()  restore();
		    				canvas.translate(linePointNum * pointSpace - pointSpace * j  + paddingleft+AppUtil.dip2px(context, 8), paddingTop + lineSpace * (i - 1)+AppUtil.dip2px(context, 10));
		    				layout2.draw(canvas);
		    				canvas.restore();   
	    				}
					}
					//显示车辆
					if(stationList.size()>0)
					{
						addBuses(false,canvas,paint,stationList.get(pointList.size()-1).labelNo,new ViewPoint(linePointNum * pointSpace - pointSpace * j  + paddingleft, paddingTop + lineSpace * (i - 1)-AppUtil.dip2px(context, 15)));
					}
				}
				// An even row ends at column 0, so the connector to the next (left-to-right) row
				// runs down the left edge.
				if (i < lineNum) {
					linePaint.setColor(lineColors[pointList.size() - 1]);
					canvas.drawLine( paddingleft, paddingTop + lineSpace * (i - 1)-AppUtil.dip2px(context, 2), paddingleft, paddingTop + lineSpace * i, linePaint);
				}
			}
		}
		
		// The markers are drawn after the route so they cover the point icons. The indices must be
		// within the pointList just rebuilt.
		if(startIndex!=-1)
		{
			paint.setColor(Color.BLUE);
			drawImage(canvas,BitmapFactory.decodeResource(getResources(), R.drawable.no_up), pointList.get(startIndex).x, pointList.get(startIndex).y, paint);
		}
		
		if(endIndex!=-1)
		{
			paint.setColor(Color.BLACK);
			drawImage(canvas,BitmapFactory.decodeResource(getResources(), R.drawable.no_down), pointList.get(endIndex).x, pointList.get(endIndex).y, paint);
		}
	}

	// Draws every bus whose labelNo matches this station's. The icon depends on getFullRate: 0
	// gives bus_zhengchang2, above 5 gives bus_shushi, 2 or below gives bus_yongji, and 3 to 5
	// keeps bus_zhengchang. For example, a rate of 4 keeps the default icon.
	private void addBuses(boolean toRight,Canvas canv,Paint mPaint,int labelNo,ViewPoint point) {
		//如果车辆信息为空，默认不显示车辆
		if(busStates==null)return;
		if(busStates.size()<1)return;
		for (BusState item : busStates) {
			if(item.labelNo==labelNo)
			{
				int busIcon=R.drawable.bus_zhengchang;
				if(item.getFullRate()==0)
				{
					busIcon=R.drawable.bus_zhengchang2;
				}
				else if(item.getFullRate()>5)
				{
					busIcon=R.drawable.bus_shushi;  
				}else if(item.getFullRate()<=2)
				{
					busIcon=R.drawable.bus_yongji;  
				}
				// A bus with onStation 1 is drawn at the station itself with the bus_jinzhan icon;
				// continue skips the offset icon and the rate number.
				if(item.onStation==1)
				{
					drawImage(canv, BitmapFactory.decodeResource(this.getResources(), R.drawable.bus_jinzhan), point.x, point.y, mPaint);					
					continue;
				}
				// Vertical offset for the rate digits, derived from the bus_jinzhan bitmap height
				// so the number sits inside the icon.
				int fontHeight=BitmapFactory.decodeResource(this.getResources(), R.drawable.bus_jinzhan).getHeight()/2-7;
				// Half a point spacing in the direction of travel puts a moving bus between this
				// station and the next.
				if(toRight)
				{
					drawImage(canv, BitmapFactory.decodeResource(this.getResources(), busIcon), point.x+pointSpace/2, point.y, mPaint);
					if(item.getFullRate()>0)
					{
						canv.drawText(""+item.getFullRate(), (point.x+pointSpace/2)+5, point.y+fontHeight, numPaint);
	                }
				}else
				{
					drawImage(canv, BitmapFactory.decodeResource(this.getResources(), busIcon), point.x-pointSpace/2, point.y, mPaint);
					if(item.getFullRate()>0)
					{
						canv.drawText(""+item.getFullRate(), (point.x-pointSpace/2)+5, point.y+fontHeight, numPaint);
	                }
				}
			}
		}
	}

	/**
	 * 以指定位置为中心绘制文字
	 * @param canvas
	 * @param text
	 * @param x
	 * @param y
	 * @param textPaint
	 */
	public void drawStationNum(Canvas canvas, String text, float x, float y, TextPaint textPaint) {
		// Centres the text by assuming every character is as wide as the first. For example, 3
		// characters of width 10 start at x - 15.
		float[] charWidths = new float[text.length()];
		textPaint.getTextWidths(text, charWidths);
		canvas.drawText(text, x - charWidths[0] / 2 * text.length(), y, textPaint);
	}

	/**
	 * 将bitmap绘制的指定位置
	 * @param canvas
	 * @param bitmap
	 * @param x
	 * @param y
	 * @param paint
	 */
	public static void drawImage(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint) {
		// Subtracting half the bitmap size makes (x, y) the bitmap's centre rather than its
		// top-left corner.
		canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, paint);
	}
	
	/**
	 * 设置线路站点列表
	 * @param list
	 */
	public void setStations(final List<LineStationInfo> list)
	{
		// The list is kept by reference. total changes the row count, so requestLayout is needed
		// to rerun onMeasure before the next draw.
		stationList=list;
		total =list.size();
		// Old buses, selections and road colours belong to the previous route, so they are cleared
		// here.
		busStates=null;
		lineColors=new int[list.size()];
		for(int i=0;i<lineColors.length;i++)
			lineColors[i]=context.getResources().getColor( R.color.green);
		startIndex=-1;
		endIndex=-1;
		requestLayout();
		invalidate();
	}
	
	/**
	 * 设置起点
	 * @param startIndex
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
		invalidate();
	}

	/**
	 * 设置终点
	 * @param endIndex
	 */
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.v("onMeasure", this.getHeight() + "   " + this.getWidth());
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Width is split into linePointNum + 1.5 slots. Example: width 750 gives pointSpace 100
		// and paddingleft about 66.7, so column 6 falls at about 666.7 and the rest is margin.
		pointSpace = (float) (widthSize / (linePointNum + 1.5));
		paddingleft = pointSpace / 3 * 2;
		paddingTop = AppUtil.dip2px(context, 30);
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(AppUtil.sp2px(context, 14));
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		mFontHeight = (int) Math.ceil(fm.descent - fm.top);
		// Seven text heights per row leave room for a name of up to five vertically stacked
		// characters below each point.
		lineSpace = mFontHeight*7;
		// Example: total 14 gives 2 full rows plus a remainder of 2, so 3 rows. total 13 gives 2
		// rows, because the single leftover point joins the last row.
		lineNum = total / linePointNum + (total % linePointNum > 1 ? 1 : 0);// 余数为0或1时不增加行，余下的一个点并入最后一行
		// Only an exact width is kept; otherwise the measured width is 0.
		if (widthMode != MeasureSpec.EXACTLY) {
			widthSize = 0;
		}
		// If the height is not exact or is 0, rows are stacked lineSpace apart plus half a row of
		// margin, with the view's own padding added.
		if (heightMode != MeasureSpec.EXACTLY||heightSize==0) {
			heightSize = (int) (getPaddingTop() + lineSpace * lineNum+lineSpace/2 + getPaddingBottom());
		}
		Log.v("onMeasure", heightSize + "   " + widthSize);
		setMeasuredDimension(widthSize, heightSize);
	}

	/**初始化画笔*/
	public void initPaint() {
		// Paints are rebuilt on every draw; onDraw recolours paint and linePaint for each item.
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setTextSize( AppUtil.sp2px(context, 13));
	}

	/*** 初始化线画笔*/
	public void initLinePaint() {
		linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(AppUtil.dip2px(context, 5));// 线宽
	}

	/*** 初始化文本画笔*/
	public void initTextPaint() {
		textPaint = new TextPaint();
		textPaint.setTextSize(AppUtil.sp2px(context, 14));
		numPaint=new TextPaint();
		numPaint.setColor(Color.WHITE);
		numPaint.setTextSize(AppUtil.sp2px(context, 10));
 	}

	/**
	 * 旋转描述
	 * @param txt
	 * @param x
	 * @param y
	 * @param angle
	 * @param canvas
	 * @param paint
	 */
	public void drawRotateText(String txt, float x, float y, float angle, Canvas canvas, Paint paint) {
		// This sets the caller's paint to black. The canvas is rotated around (x, y) and rotated
		// back afterward so later drawing is unaffected.
		paint.setColor(Color.BLACK);
		if (txt.length() == 0)
			return;
		if (angle != 0) {
			canvas.rotate(angle, x, y);
		}
		// Text longer than 7 characters is split after the seventh, with the rest drawn 15dp
		// lower.
		if (txt.length() > 7) {
			canvas.drawText(txt.substring(0, 7), x, y, paint);
			canvas.drawText(txt.substring(7), x , y+ AppUtil.dip2px(context, 15), paint);
		} else {
			canvas.drawText(txt, x, y, paint);
		}
		if (angle != 0) {
			canvas.rotate(-angle, x, y);
		}
	}

	//字符串转化为竖排显示
	String verticalText(String text) {
        String textRes = "";
        char[] descArray = text.toCharArray();
        for (int i = 0; i < descArray.length; i++) {
                // Example: "A(B)" becomes "A\n︵\nB\n︶\n" after the replacements below.
                textRes += descArray[i] + "\n";
        }
        // Both ASCII and full-width parentheses are swapped for their vertical presentation forms
        // so they read correctly in a column.
        return textRes.replace("(", "︵").replace(")", "︶").replace("（", "︵").replace("）", "︶");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The touch listener gets true on press and false on release, whatever the gesture turns
		// out to be.
		if (null != viewTouchListenner)
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				viewTouchListenner.onTouch(true);
				break;
			case MotionEvent.ACTION_UP:
				viewTouchListenner.onTouch(false);
				break;
		default:
			break;
		}		
		// Returning true keeps the move and up events coming, and the detector needs them to
		// recognise a single tap.
		detector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		Log.e("-----", "---: on Down");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		Log.e("-----", "---: on ShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// A tap counts as hitting a point if it lands within this radius, scaled from 15sp.
		int r=AppUtil.sp2px(context, 15); //点击半径
		AppContext.printLog("--------: on SingleTapUp" + event.getX() +"---"+ event.getY());
		// Tapping the current start clears it and reports it unchecked; returning here stops the
		// tap from also selecting a new point.
		if(startIndex!=-1&&Math.sqrt((event.getX() - pointList.get(startIndex).x) * (event.getX() - pointList.get(startIndex).x) + (event.getY()-pointList.get(startIndex).y) * (event.getY()-pointList.get(startIndex).y))<r)
	    {
			if (null != listenner)
				listenner.onStartchecked(startIndex, false);
			startIndex=-1;
			invalidate();
			return false;
	     }
		
		if(endIndex!=-1&&Math.sqrt((event.getX() - pointList.get(endIndex).x) * (event.getX() - pointList.get(endIndex).x) + (event.getY()-pointList.get(endIndex).y) * (event.getY()-pointList.get(endIndex).y))<r)
	    {
			if (null != listenner)
				listenner.onEndchecked(endIndex, false);
			endIndex=-1;
			invalidate();
			return false;
	   }
		
		if(pointList.size()>0) {
	    for (ViewPoint item : pointList) {
	    	float x=event.getX();
	    	float y=event.getY();
			if (Math.sqrt((x - item.x) * (x - item.x)+ (y - item.y) * (y - item.y)) < r) {
				AppContext.printLog("点中了**************");
				// Cases: with nothing selected, the tap sets the start. With only a start, a later
				// station becomes the end and an earlier one is ignored. With both set, nothing
				// changes. With only an end, a station before it becomes the start. The start
				// therefore always comes before the end.
				if (startIndex != -1 || (endIndex <= pointList.indexOf(item) && endIndex != -1))
				{
					if (endIndex == -1 && startIndex < pointList.indexOf(item))
					{
						endIndex = pointList.indexOf(item);
						if (null != listenner)
							listenner.onEndchecked(endIndex, true);
					}
				}
				else {
					startIndex = pointList.indexOf(item);
					if (null != listenner)
						listenner.onStartchecked(startIndex, true);
				}
				break;
			}
			else if(Math.abs(x-item.x)<mFontHeight&&y>item.y&&y-item.y<mFontHeight*5)
			{
				// A tap that misses the point but lands within mFontHeight horizontally and up to
				// five font heights below it hits the station name. There is no break here, so
				// every point whose name area matches is reported.
				if(stationClickListenner!=null)stationClickListenner.onClick(pointList.indexOf(item));
			}
		}
		}
		// Redraws so the new start and end markers appear.
		invalidate();
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		AppContext.printLog("--------: on Scroll");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		AppContext.printLog("--------: on Long");

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AppContext.printLog("--------: on fling");
		return false;
	}
	
	// Screen coordinates of a drawn station centre.
	class ViewPoint
	{
		float x,y;
	  public ViewPoint(float x,float y)
	  {
		 this.x=x;
		 this.y=y;  
	  }
	  public ViewPoint()
	  {
	  }
	}
	
	// check is true when a station is selected and false when a selected one is tapped again and
	// cleared.
	public interface PointClickListenner
	{
		public void onStartchecked(int position,boolean check);
		public void onEndchecked(int position,boolean check);
	}
	
	public interface TouchListenner
	{
		public void onTouch(Boolean isDown);
	}
	
	// position is the tapped station's index in pointList.
	public interface StationClickListenner
	{
		public void onClick(int position);
	}
	private PointClickListenner listenner;
	private StationClickListenner stationClickListenner;
	private TouchListenner viewTouchListenner;
	public void setOnPointClick(PointClickListenner listenner)
	{
		this.listenner=listenner;
	}
	public void setOnStationClick(StationClickListenner listenner)
	{
		this.stationClickListenner=listenner;
	}
	public void setOnViewTouch(TouchListenner listenner)
	{
		this.viewTouchListenner=listenner;
	}
	//设置线路公交信息
	public void setBusStateList(ArrayList<BusState> busStates) {
		// The list replaces any earlier one; null hides all buses on the next draw.
		this.busStates=busStates;
		invalidate();
	}
	//设置线路实时路况
	public void setRoadCondition(List<RoadState> list)
	{
		for (int i = 0,j=list.size(); i < j; i++) {
			// labelNo is a 1-based station number held as a string, so subtracting 1 gives the
			// lineColors entry for the segment leaving that station.
			int position=Integer.parseInt(list.get(i).labelNo)-1;
			// Speed 1 gives red, 2 orange and 3 green; any other value keeps the segment's current
			// colour, which lasts until the next setStations.
			switch (list.get(i).speed) {
			case 1:
				lineColors[position]=AppContext.getInstance().getColor(R.color.red);
				break;
            case 2:
            	lineColors[position]=AppContext.getInstance().getColor(R.color.orange);
				break;
            case 3:
            	lineColors[position]=AppContext.getInstance().getColor(R.color.green);
				break;
			default:
				break;
			}
		}
		invalidate();
	}
}
