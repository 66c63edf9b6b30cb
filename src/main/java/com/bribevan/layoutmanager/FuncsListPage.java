/*
 * Builds a page of function buttons from a list of Function objects, two per row, in the inflated
 * funcs_list_page layout. init pairs the items, and initFuncRow fills each row's two slots. A slot
 * becomes a 3x3 grid (setgrid2) when isType() is true, and a plain button (setFuncBtn) otherwise.
 * A click sends a message to the supplied Handler and then starts an activity. The activity is
 * chosen by the function's name, or else by its type name. btnSize, tHint and wHint are static, so
 * every instance shares them.
 */
package com.bribevan.layoutmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bribevan.R;
import com.bribevan.activity.BarChartActivity;
import com.bribevan.activity.BussinessWarnActivity;
import com.bribevan.activity.ColumsChartActivity;
import com.bribevan.activity.FunnelChartActivity;
import com.bribevan.activity.GridListActivity;
import com.bribevan.activity.LabelActivity;
import com.bribevan.activity.LineChartActivity;
import com.bribevan.activity.MailActivity;
import com.bribevan.activity.PieChartActivity;
import com.bribevan.activity.TaskExamineActivity;
import com.bribevan.adapter.FunDocAdapter;
import com.bribevan.custclass.BadgeView;
import com.bribevan.entity.Function;
import com.bribevan.fileoperation.FileOperation;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.SelectPicPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 这里作Func列表展示页面的初始化
 * 每一行包含两个Func
 * 
 * */

public class FuncsListPage extends LinearLayout {
	/**列表中每页的显示个数*/
	public static final int PER_SCREEN_COUNT = 8;
	/**服务器端通信关于各个模板数据识别的一个URI主体*/
	public static final String CUST_INFO_PATH = "App/GetBoardData.html";
	
	/**函数大小占主显示屏比例计算用*/
	private static final float TIMES = (float) 0.9;
	/**Intent中传递Function时使用的键*/
	public static final String FUNC_INFO = "func_info";
	
	int[] hint;
	public static final int ICON_SIZE = 80;
	//用于获取屏幕信息用来计算按钮及其它控件的大小
	private int density ;
	//按钮大小
	public static int btnSize;
	//流程消息数量容器
	public static BadgeView tHint ;
	//业务警告数量容器
	public static BadgeView wHint ;
	
	private SelectPicPopupWindow menuWindow;
	private Context mContext;
	private LinearLayout mainFuncsPage;
	private LayoutInflater mInflater;
	private Handler mhandle;

	/**
	 * 初始化函数
	 * @param context: 当前上下文对象
	 * @param funcs: 当前模块下的所有函数
	 * @param h : 点击函数时接收通知的Handler
	 * @param size : 按钮大小
	 * @param screensize : 屏幕大小
	 * 
	 * */
	
	private void init(Context context, List<Function> funcs,Handler h,int size,int screensize){	
		mContext = context;
		mhandle = h;
		btnSize = size;
		//获取当前显示界面的信息
		DisplayMetrics metric = AppUtils.getWindowInfo(mContext);
		//获取当前显示密度
		density =  (int) metric.density;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// mainFuncsPage is still null here, so inflate returns the layout's root without attaching
		// it; the addView below attaches it to this page.
		mainFuncsPage = (LinearLayout) mInflater.inflate(R.layout.funcs_list_page,mainFuncsPage);        
		
		LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		// Pairs the items by stepping two at a time; e.g. three functions give row 0 (f0, f1) and
		// row 1 (f2, null).
		for(int i = 0; i < funcs.size(); i+=2){
			initFuncRow(i / 2, funcs.get(i), i + 1 < funcs.size() ? funcs.get(i+1) : null);
		}
		addView(mainFuncsPage);
	}
	/**
	 * 初始化每一行（2个函数）
	 * @param index 每一行序号
	 * @param func1 第一个函数
	 * @param func2 第二个函数
	 * 
	 * */
	
	private RelativeLayout initFuncRow(int index, Function func1,Function func2){
		int rowId = 0;
		// Only indexes 0 and 1 map to row1 and row2; any other index leaves rowId at 0.
		switch(index){
		case 0:
			rowId = R.id.row1;
			break;
		case 1:
			rowId = R.id.row2;
			break;
		default:
			break;
		};
		
		RelativeLayout funcRow = (RelativeLayout)mainFuncsPage.findViewById(rowId);
		Button b;
		View mView;
		//循环获取每一行中Function的名称和图片添加到按钮内
		//每个模块包含两个函数
		if(!(func1==null&&func2==null)){	
			for(int i=0;i<2;i++){
				if(i==0){
					if(func1.isType()==true){
						b = (Button) funcRow.findViewById(R.id.item1);
						// Replaces the item1 button with an inflated grid_view2 view at child
						// index 0, without passing the button's layout params.
						funcRow.removeView(b);
						mView = mInflater.inflate(R.layout.grid_view2,null);
						funcRow.addView(mView, 0);
						setgrid2(mView, func1);
					}
					else{
						b= (Button) funcRow.findViewById(R.id.item1);
						setBtnToDefalt(b);
						setFuncBtn(b,func1);		
					}
					
				}else{
					if(func2!=null){
						if(func2.isType()==true){
							b = (Button) funcRow.findViewById(R.id.item2);
							funcRow.removeView(b);
							mView = mInflater.inflate(R.layout.grid_view2,null);
							// Unlike the item1 case, the removed button's layout params are
							// reused, so the grid takes item2's place and size rules.
							funcRow.addView(mView, 0, b.getLayoutParams());
							setgrid2(mView, func2);
						}
						else{
							b = (Button) funcRow.findViewById(R.id.item2);
							setBtnToDefalt(b);
							setFuncBtn(b,func2);	
						}
					}	
				}
			}
		}
		return funcRow;
	}

	private void setBtnToDefalt(Button b){
		b.setBackgroundColor(Color.argb(150, 69, 162, 215));
	}
	
	private void setBtnToDefaltEx(View b){
		RelativeLayout mLinearLayout =(RelativeLayout)b.findViewById(R.id.gview);
		mLinearLayout.setBackgroundResource(R.drawable.shape_gride_view_bg);
	}
	
	private void setgrid2(View b,final Function func){	
		RelativeLayout mLinearLayout =(RelativeLayout)b.findViewById(R.id.gview);
		mLinearLayout.setBackgroundColor(Color.argb(150, 69, 162, 215));
		GridView mGridView = (GridView)b.findViewById(R.id.gridview);//获取组件实例   
		ArrayList<Function> mFunctions = new ArrayList<Function>();
		// Trims or pads the list to exactly nine cells for a 3x3 grid; e.g. four sub-functions
		// give four real cells plus five empty Functions with an empty icon name, and twelve give
		// only the first nine.
		if(func.getmFunctions().size()>9)//超过9个只取前9个显示
		{
			for(int i=0;i<9;i++){
				mFunctions.add(func.getmFunctions().get(i));
			}
		}
		else//9个以内显示
		{
			for (int i = 0; i < func.getmFunctions().size(); i++) {
				mFunctions.add(func.getmFunctions().get(i));
			}
			//9-列表长度差，填充数据
			for (int i = 0; i < 9-func.getmFunctions().size(); i++) {//剩余个数填充
				Function mFunction = new Function();//创建空的Function对象  
				mFunction.setIconName("");
				mFunctions.add(mFunction);
			}
		}
		// The grid is a btnSize square with three columns; e.g. btnSize 240 gives columns 80 wide,
		// and the adapter gets the same cell size.
		mGridView.getLayoutParams().height=btnSize;
		mGridView.getLayoutParams().width=btnSize;
		mGridView.setColumnWidth(btnSize/3);
		FunDocAdapter mFunDocAdapter = new FunDocAdapter(mContext, mFunctions,mhandle,btnSize/3);//创建list适配器
		mGridView.setAdapter(mFunDocAdapter);//为GridView设置list适配器  
		OnItemClickListener onitemclick = new OnItemClickListener(){  
			   @Override  
			        public void onItemClick(AdapterView<?> parent, View view,int position, long id){  //点击list事件
				   // A click on any cell, padded ones included, opens a popup over the full
				   // sub-function list, not the trimmed nine, so the popup's positions index that
				   // full list.
				   menuWindow = new SelectPicPopupWindow(mContext,new myOnItemClickListener(func.getmFunctions()), func.getmFunctions(),mhandle, func.getmCatalogueName(),btnSize,btnSize);
			 			//显示窗口
			       	int x = btnSize*2+density*90;
			       	int y = btnSize*2+density*60;
			       	menuWindow.setWidth(x);
			       	menuWindow.setHeight(y);
			       	menuWindow.showAtLocation(mainFuncsPage.findViewById(R.id.main_fun_page), Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
			       	}
		}; 
		mGridView.setOnItemClickListener(onitemclick);	
	}
		
	private void setFuncBtn(Button b,final Function func){
		b.setWidth(btnSize);
		b.setHeight(btnSize);
		b.setText(func.getName());
		b.setVisibility(View.VISIBLE);
		Bitmap bmap;
		OnClickListener onClick;
		// Fixed names are matched before the type-based lookup; only the businessWarn button gets
		// the orange background.
		if(func.getName().equals(mContext.getResources().getString(R.string.businessWarn))){
			b.setBackgroundColor(Color.argb(150, 231, 118, 63));
			bmap = BitmapFactory.decodeResource(getResources(),R.drawable.business_warning);
			onClick= new OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, BussinessWarnActivity.class);
					intent.putExtra(FUNC_INFO, func);
					// These name-matched buttons send message 0 before starting the activity,
					// while the type-based listeners from getOnclick send 112.
					if(mhandle!=null)
						mhandle.sendEmptyMessage(0); 
					mContext.startActivity(intent);
				}
			};
		}else	if(func.getName().equals(mContext.getResources().getString(R.string.taskExamine))){
			bmap = BitmapFactory.decodeResource(getResources(),R.drawable.main_approval);
			onClick= new OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, TaskExamineActivity.class);
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(0);
					mContext.startActivity(intent);
				}
			};
		}else	if(func.getName().equals("邮箱")){
			bmap = BitmapFactory.decodeResource(getResources(),R.drawable.main_mail);
			onClick= new OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, MailActivity.class);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(0);
					mContext.startActivity(intent);
				}
			};
		}else if(func.getName().equals("网盘")){
			bmap = BitmapFactory.decodeResource(getResources(),R.drawable.main_mail);
			onClick= new OnClickListener() {	
				@Override
				public void onClick(View v) {
				}
			};
		}
		else{
			// For any name not matched above, both the click action and the icon come from the
			// function's type and name.
			onClick = getOnclick(func);
			bmap = getBitmap(func);
		}
		
		b.setOnClickListener(onClick);
		b.setCompoundDrawablesWithIntrinsicBounds(null, createBitmapDrawable(bmap), null, null);
		b.setTag(func);
		// Must run after setText, because setHint picks the static badge by comparing the button's
		// text.
		setHint(b,func.getHintCount(),func);
		
	}	
	
	/**
	 * 在上方添加标识数量值（包括数量及数字背景）
	 * @param b Button contain to set the hint value
	 * @param hint  hint value
	 * @param func  source function
	 * 
	 * */
	
	private void setHint(Button b,int hint,Function func){
		
		//构造动态数据更新的控件数量
		BadgeView badge = new BadgeView(mContext,b);//创建实例
		// The button text is the function name set in setFuncBtn, so this compares the name
		// against the string resource.
		if(b.getText().toString().equals(mContext.getResources().getString(R.string.businessWarn) ))
			wHint=badge;
		if(b.getText().toString().equals(mContext.getResources().getString(R.string.taskExamine))){
			tHint=badge;
		}
			
    	Matrix mat = new Matrix();
    	mat.reset();
        Bitmap bMap=BitmapFactory.decodeResource(mContext.getResources(),R.drawable.number_bg);
    	int h = bMap.getHeight();
    	int w = bMap.getWidth();
		float timesWidth= (float)(btnSize>>3)/w; //获取适应显示屏要缩放的比例
		if(timesWidth>0){
			mat.postScale(timesWidth,timesWidth); //设置图片大小
			bMap = Bitmap.createBitmap(bMap, 0, 0,w, h, mat, true); //获得高度十分合适的非失真的bitmap图片.;
		}
        badge.setBackgroundResource(R.drawable.number_bg);//点数里面设置背景
      	badge.setText(String.valueOf(hint));//设置显示的数量值
      	// Stores the badge in the Function, so code holding that Function can later change the
      	// count it shows.
      	func.setHint(badge);
    	badge.setGravity(Gravity.CENTER);
    	// Integer division scales the text with the button; e.g. btnSize 240 gives 6, and any
    	// btnSize below 40 gives 0.
    	badge.setTextSize(btnSize/40);//设置字体大小与显示面板大小适配
        // A count of zero keeps the badge hidden; any other value, negative included, shows it.
        if(hint!=0)
        	badge.show();
        else
        	badge.hide();
	}
	
	private Bitmap getBitmap(Function func){
		//首先到资源文件中获取对应名称的图标，如果没有使用默认图标
		Bitmap bmap = FileOperation.readBitmap(func.getName());
		if(bmap == null){
			bmap = BitmapFactory.decodeResource(getResources(),R.drawable.default_ico);
		}					
		return bmap;
	}
	
	private OnClickListener getOnclick(final Function func){
		// Lowercasing makes the match case-insensitive, e.g. "LineChart" matches "linechart"; note
		// that "column" opens BarChartActivity and "barchart" opens ColumsChartActivity.
		String type = func.getTypeName().toLowerCase(Locale.CHINA);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("Keyword", ""));
		nvps.add(new BasicNameValuePair("Name", func.geteName()));
		nvps.add(new BasicNameValuePair("PageIndex", "0"));
		OnClickListener onclick = null;
		//判断函数类型，确定具体的点击回调
		//type中的每个类型都需要具体的单独的实现
		if(type.equals("column")){
			onclick =new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(mContext,BarChartActivity.class);//进入柱状图
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(112);
					mContext.startActivity(intent);
				}
			};
		}
		else if(type.equals("grid")){
			onclick =new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(mContext,GridListActivity.class);//进入列表
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(112);		
					mContext.startActivity(intent);
				}
			};
		}
		else if(type.equals("pie")){
			onclick =new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(mContext,PieChartActivity.class); 
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(112);
					mContext.startActivity(intent);
				}
			};
		}
		else if(type.equals("label")){
			onclick =new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(mContext,LabelActivity.class); 
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(112);
					mContext.startActivity(intent);
				}
			};
		}
		else if(type.equals("linechart")){
			onclick =new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(mContext,LineChartActivity.class); 
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(112);
					mContext.startActivity(intent);
				}
			};
		}
		else if(type.equals("barchart")){
			onclick =new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(mContext,ColumsChartActivity.class); 
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(112);
					mContext.startActivity(intent);
				}
			};
		}
		else if(type.equals("funnelchart")){
			onclick =new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(mContext,FunnelChartActivity.class); 
					intent.putExtra(FUNC_INFO, func);
					if(mhandle!=null)
						mhandle.sendEmptyMessage(112);
					mContext.startActivity(intent);
				}
			};
		}
		// Null for any type not matched above, so such a button gets no click listener.
		return onclick;
	}
	
	
	/**
	 * 创建Bitmap图标
	 * @param bMap Bitmap目标源文件
	 * @return 返回合适的图标图形界面
	 * */
    private BitmapDrawable createBitmapDrawable(Bitmap bMap){
    	Matrix mat = new Matrix();
    	mat.reset();
    	int h = bMap.getHeight();
    	int w = bMap.getWidth();
		// Scales the icon to half the button width, keeping its aspect ratio; e.g. btnSize 240 and
		// a 60-pixel-wide icon give a factor of 2.0 and a 120-pixel icon. Scaling is skipped when
		// btnSize is below 2, since the factor is then 0.
		float timesWidth= (float)(btnSize>>1)/w; //得到适应显示屏要缩放的比例
		if(timesWidth>0){
			mat.postScale(timesWidth,timesWidth); //设置图片大小
			bMap = Bitmap.createBitmap(bMap, 0, 0,w, h, mat, true); //获得高度十分合适的非失真的bitmap图片.;
		}
		
		return new BitmapDrawable(getContext().getResources(),bMap);
	};
	
	/**
	 * The only constructor that builds rows; size becomes the shared btnSize.
	 */
	public FuncsListPage(Context context, List<Function> funcs,Handler h,
			int size,int screensize) {
		super(context);
		init(context,funcs,h,size,screensize);
	}
	/**
	 * Used for XML inflation; it skips init, so the page stays empty and mContext and mhandle
	 * remain unset.
	 */
	public FuncsListPage(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public class myOnItemClickListener implements OnItemClickListener{//list点击响应
		private ArrayList<Function> mFunctions;
		public myOnItemClickListener(ArrayList<Function> mFunctions){
			this.mFunctions=mFunctions;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// position indexes the full list given to the popup; the same type checks as
			// getOnclick follow, but each sends message 0 instead of 112.
			Function mFunction=mFunctions.get(position);
			String type = mFunction.getTypeName().toLowerCase(Locale.CHINA);
			if(type.equals("column")){
				Intent intent =new Intent(mContext,BarChartActivity.class);//进入柱状图
				intent.putExtra(FUNC_INFO, mFunction);
				if(mhandle!=null)
					mhandle.sendEmptyMessage(0);
				mContext.startActivity(intent);
			}
			if(type.equals("grid")){
				Intent intent =new Intent(mContext,GridListActivity.class);//进入列表
				intent.putExtra(FUNC_INFO, mFunction);
				if(mhandle!=null)
					mhandle.sendEmptyMessage(0);
				mContext.startActivity(intent);
			}
			if(type.equals("pie")){
				Intent intent =new Intent(mContext,PieChartActivity.class);//进入饼状图
				intent.putExtra(FUNC_INFO, mFunction);
				if(mhandle!=null)
					mhandle.sendEmptyMessage(0);
				mContext.startActivity(intent);
			}
			if(type.equals("label")){
				Intent intent =new Intent(mContext,LabelActivity.class); 
				intent.putExtra(FUNC_INFO, mFunction);
				if(mhandle!=null)
					mhandle.sendEmptyMessage(0);
				mContext.startActivity(intent);
			}
			if(type.equals("linechart")){
				Intent intent =new Intent(mContext,LineChartActivity.class); 
				intent.putExtra(FUNC_INFO, mFunction);
				if(mhandle!=null)
					mhandle.sendEmptyMessage(0);
				mContext.startActivity(intent);
			}
			if(type.equals("barchart")){
				Intent intent =new Intent(mContext,ColumsChartActivity.class); 
				intent.putExtra(FUNC_INFO, mFunction);
				if(mhandle!=null)
					mhandle.sendEmptyMessage(0);
				mContext.startActivity(intent);
			}
			if(type.equals("funnelchart")){
				Intent intent =new Intent(mContext,FunnelChartActivity.class); 
				intent.putExtra(FUNC_INFO, mFunction);
				if(mhandle!=null)
					mhandle.sendEmptyMessage(0);
				mContext.startActivity(intent);
			}
		}
		
	}
	
}
