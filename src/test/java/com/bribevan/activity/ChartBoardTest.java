package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.BussinessWarnDetailItem;
import com.bribevan.entity.Function;
import com.bribevan.entity.UserMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The chart and label tiles of the board against the stub backend's board data (seed-board.json).
 * Robolectric runs no JavaScript and never finishes loading a page, so each test calls
 * onPageFinished on the chart page itself and checks the createChart call the screen loads.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartBoardTest {

    private static StubBackend backend;
    private MainFuncsActivity board;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** Logs in, taps the tile of the board named eName and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> open(String eName, Class<T> screen) {
        board = AppDriver.openBoard(backend, "admin", "123456");
        Intent intent = AppDriver.tapTile(board, eName);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Finishes the chart page as a WebView would and returns the chart drawn from the server's data. */
    private static String pageFinished(Activity chart) {
        WebView web = chart.findViewById(R.id.funnelChart);
        assertEquals("file:///android_asset/echart/myechart.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        AppDriver.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"), 15000);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Checks the chart drawn first is that of the selected (first) series button, then taps each
     * series button and checks the chart is redrawn with that series.
     */
    private static void assertSeries(Activity chart, Map<String, String> expected) {
        String first = pageFinished(chart);
        ViewGroup bar = chart.findViewById(R.id.classesBar);
        assertEquals(expected.size(), bar.getChildCount());
        assertEquals(expected.get(((TextView) bar.getChildAt(0)).getText().toString()), first);
        WebView web = chart.findViewById(R.id.funnelChart);
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            TextView button = (TextView) bar.getChildAt(i);
            button.performClick();
            AppDriver.waitFor(() -> true, 100);
            assertEquals(expected.get(button.getText().toString()), shadowOf(web).getLastLoadedUrl());
            assertEquals(25f, button.getTextSize() / chart.getResources().getDisplayMetrics().scaledDensity, 0.01);
        }
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BussinessWarnDetailItem item = (BussinessWarnDetailItem) list.getAdapter().getItem(i);
            s.append(item.getName()).append('=').append(item.getValue()).append(';');
        }
        return s.toString();
    }

    @Test
    public void columnTileDrawsHorizontalBarsPerSeries() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("年度", "javascript:createChart('bar',[1200.5,860.0,640.0],['华东','华南','华北'],['华东','华南','华北']);");
        expected.put("季度", "javascript:createChart('bar',[320.0,210.0,150.0],['华东','华南','华北'],['华东','华南','华北']);");
        assertSeries(open("SalesAmount", BarChartActivity.class).get(), expected);
    }

    @Test
    public void barchartTileDrawsColumnsPerSeries() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("4月", "javascript:createChart('column',[5.2,1.8,2.6],['销售部','财务部','行政部'],['销售部','财务部','行政部']);");
        expected.put("3月", "javascript:createChart('column',[4.6,1.5,2.9],['销售部','财务部','行政部'],['销售部','财务部','行政部']);");
        assertSeries(open("DeptExpense", ColumsChartActivity.class).get(), expected);
    }

    /** Above a total of 100 the funnel gets whole percentages of the total; up to 100 the raw values. */
    @Test
    public void funnelTileScalesLargeTotalsToPercentages() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("本月", "javascript:createChart('funnel',['线索','意向','报价','成交'],"
                + "[{value:53,name:'线索'},{value:26,name:'意向'},{value:14,name:'报价'},{value:5,name:'成交'}],"
                + "[{value:53,name:'线索'},{value:26,name:'意向'},{value:14,name:'报价'},{value:5,name:'成交'}]);");
        expected.put("本周", "javascript:createChart('funnel',['线索','意向','报价','成交'],"
                + "[{value:40.0,name:'线索'},{value:25.0,name:'意向'},{value:12.0,name:'报价'},{value:5.0,name:'成交'}],"
                + "[{value:40.0,name:'线索'},{value:25.0,name:'意向'},{value:12.0,name:'报价'},{value:5.0,name:'成交'}]);");
        assertSeries(open("SalesFunnel", FunnelChartActivity.class).get(), expected);
    }

    /** One line per group; a month a group has no value for is left empty ('-'). */
    @Test
    public void linechartTileDrawsOneLinePerGroup() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("2015", "javascript:createChart('line',[[120.0,98.0,135.0,150.0],[80.0,90.0,110.0,'-']],"
                + "['1月','2月','3月','4月'],['销售额','回款']);");
        expected.put("2014", "javascript:createChart('line',[[100.0,85.0],[70.0,75.0]],['1月','2月'],['销售额','回款']);");
        assertSeries(open("MonthlyTrend", LineChartActivity.class).get(), expected);
    }

    @Test
    public void pieTileDrawsSlicesAndListsTheSelectedSeries() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("行业", "javascript:createChart('pie',['制造业','零售','服务业'],"
                + "[{value:45.0,name:'制造业'},{value:30.0,name:'零售'},{value:25.0,name:'服务业'}],"
                + "[{value:45.0,name:'制造业'},{value:30.0,name:'零售'},{value:25.0,name:'服务业'}]);");
        expected.put("地区", "javascript:createChart('pie',['华东','华南','华北'],"
                + "[{value:52.0,name:'华东'},{value:28.0,name:'华南'},{value:20.0,name:'华北'}],"
                + "[{value:52.0,name:'华东'},{value:28.0,name:'华南'},{value:20.0,name:'华北'}]);");
        PieChartActivity pie = open("CustomerMix", PieChartActivity.class).get();
        assertSeries(pie, expected);
        // assertSeries ends on the first button, 行业
        assertEquals("制造业=45家;零售=30家;服务业=25家;", rows(pie.findViewById(R.id.pieList)));
    }

    @Test
    public void labelTileListsTheSelectedSeries() {
        LabelActivity label = open("TodaySummary", LabelActivity.class).get();
        ListView list = label.findViewById(R.id.labelList);
        AppDriver.waitFor(() -> list.getAdapter().getCount() > 0, 15000);
        ViewGroup bar = label.findViewById(R.id.classesBar);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("今日", "新增订单=12单;销售额=3.6万元;新客户=2个;");
        expected.put("本月", "新增订单=236单;销售额=88.4万元;新客户=31个;");
        assertEquals(expected.get(((TextView) bar.getChildAt(0)).getText().toString()), rows(list));
        TextView other = (TextView) bar.getChildAt(1);
        other.performClick();
        assertEquals(expected.get(other.getText().toString()), rows(list));
    }

    /** A chart brought back from the background stores a chat message that arrives once, not once per start. */
    @Test
    public void chartBackFromTheBackgroundStoresAChatMessageOnce() {
        ActivityController<BarChartActivity> chart = open("SalesAmount", BarChartActivity.class);
        chart.pause().stop().restart().resume();
        Intent message = new Intent(String.valueOf(UserMessage.MsgType.RECIEVE_MESSAGE));
        message.putExtra(String.valueOf(UserMessage.MsgType.MESSAGE),
                new UserMessage("wangwu", "admin", "你好", "2015-05-01 10:00:00"));
        chart.get().sendBroadcast(message);
        AppDriver.waitFor(() -> true, 100);
        assertEquals(1, DBHelper.getInstance(chart.get()).readMsg("wangwu", "admin").size());
    }

    /** Closing a top-level chart makes the board ask the server for that tile's hint count again. */
    @Test
    public void closingAChartRefreshesItsTileHint() {
        ActivityController<BarChartActivity> chart = open("SalesAmount", BarChartActivity.class);
        Function tile = (Function) AppDriver.findTile(board.getWindow().getDecorView(), "SalesAmount").getTag();
        tile.getHint().setText("0");
        chart.pause().stop().destroy();
        AppDriver.waitFor(() -> "2".equals(tile.getHint().getText().toString()), 15000);
    }
}
