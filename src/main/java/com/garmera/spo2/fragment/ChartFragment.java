/*
 * Shows a user's stored records as two line charts, one for SpO2 and one for pulse rate. Each
 * chart is a window of up to twelve consecutive cursor rows, with labels, gauge views and a date
 * for one chosen row. init opens the cursor and builds both charts from its last rows. Swipes and
 * the arrow buttons then step the window one row at a time through RefreshViews and move, and
 * tapping a point shows that row. All of this shares one cursor, which must stay on the window
 * edge recorded in preMoveDirection. The export button writes a fresh cursor of the user's records
 * to a CSV file on a worker thread, then passes the file to email.
 */
package com.garmera.spo2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmera.spo2.R;
import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.custom_view.ParamView;
import com.garmera.spo2.record.Record;
import com.garmera.spo2.record.RecordDAO;
import com.garmera.spo2.util.DateUtils;
import com.garmera.spo2.util.ExportUtils;
import com.garmera.spo2.util.SizeUtils;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_chart)
public class ChartFragment extends Fragment {
    private String TAG = this.getClass().getSimpleName();

    @ViewInject(R.id.chartSpO2)
    public LineChartView chartSpO2;

    @ViewInject(R.id.chartPulseRate)
    public LineChartView chartPulseRate;

    @ViewInject(R.id.pvChartSpO2)
    private ParamView pvChartSpO2;

    @ViewInject(R.id.pvChartPulseRate)
    private ParamView pvChartPulseRate;

    @ViewInject(R.id.tvChartSpO2)
    private TextView tvChartSpO2;

    @ViewInject(R.id.tvChartPulseRate)
    private TextView tvChartPulseRate;

    @ViewInject(R.id.tvRecordDate)
    private TextView tvRecordDate;

    /**
     * A rightward drag across this layout opens the sliding menu; see onCreateView.
     */
    @ViewInject(R.id.llChartContent)
    public LinearLayout llChartContent;


    public int PULSE_RATE_LINE_COLOR = Color.argb(0xff, 0x78, 0xfd, 0x43);
    /**
     * Number of points in each chart window. The cursor jumps between the window's two edges by
     * this value minus one, and the selection and highlight indexes assume it.
     */
    public int PULSE_RATE_X_AXIS_WIDTH = 12;

    public int SPO2_LINE_COLOR = Color.argb(0xff, 0xff, 0xf7, 0x99);
    /**
     * Must equal the pulse-rate width: the swipe, button and selection code moves the cursor by
     * the pulse-rate width for both charts, and the viewport's right edge uses this width for
     * both.
     */
    public int SPO2_X_AXIS_WIDTH = PULSE_RATE_X_AXIS_WIDTH;


    /**
     * LEFT steps the window toward later cursor rows, with the new point entering at the right;
     * RIGHT steps toward earlier rows, with the new point entering at the left.
     */
    private enum Direction {LEFT, RIGHT}

    /**
     * Also tells which window edge the cursor sits on. After LEFT it is on the row of the
     * rightmost point (index 11); after RIGHT it is on the row of the leftmost point (index 0).
     * Every step and selection relies on this.
     */
    private Direction preMoveDirection;

    /**
     * Shared by both charts and every handler; init closes it and replaces it.
     */
    private Cursor mRecordCursor;
    private Context mContext;
    /**
     * Moves the cursor from its edge to the tapped point's row and shows that row without shifting
     * the charts. It then moves back so the edge rule in preMoveDirection still holds.
     */
    LineChartOnValueSelectListener mValueSelectListener = new LineChartOnValueSelectListener() {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            Log.i(TAG, "onValueSelected:--- x: " + pointIndex);
            if (preMoveDirection == Direction.RIGHT) {
                // The cursor is on point 0, so moving pointIndex rows forward reaches the tapped
                // point.
                mRecordCursor.move(pointIndex);
                RefreshViews(mRecordCursor, null);
                Log.i(TAG, "onValueSelected:--- x: " + pointIndex + "   cursor:" + mRecordCursor.getPosition());
                mRecordCursor.move(-pointIndex);
            } else {
                LineChartData chartData = chartSpO2.getLineChartData();
                int pointSize = chartData.getLines().get(0).getValues().size();
                // A full window means the cursor is on point 11. Example: tapping point 4 moves by
                // 4 - 12 + 1 = -7, then back by 12 - 4 - 1 = 7.
                if (pointSize == SPO2_X_AXIS_WIDTH) {
                    mRecordCursor.move(pointIndex - PULSE_RATE_X_AXIS_WIDTH + 1);
                    RefreshViews(mRecordCursor, null);
                    Log.i(TAG, "onValueSelected:--- x: " + pointIndex + "   cursor:" + mRecordCursor.getPosition());
                    mRecordCursor.move(PULSE_RATE_X_AXIS_WIDTH - pointIndex - 1);
                } else {
                    // With fewer points than the window, the chart starts at the first row, so
                    // point i is row i; this ends on the last row either way.
                    mRecordCursor.moveToFirst();
                    mRecordCursor.move(pointIndex);
                    RefreshViews(mRecordCursor, null);
                    mRecordCursor.move(-pointIndex);
                    mRecordCursor.moveToLast();
                }
            }
        }

        @Override
        public void onValueDeselected() {

        }
    };
    /**
     * Each drag of more than 60 pixels steps the window one row. oldX is reset after each step, so
     * one long drag can step several times. Returning false passes the event on to the chart,
     * which keeps value selection working.
     */
    View.OnTouchListener mChartTouchListener = new View.OnTouchListener() {
        float oldX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    oldX = event.getX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (oldX - event.getX() > 60) {
                        // Coming from the left edge, the cursor first jumps 11 rows forward to the
                        // right edge, then steps onto the next row.
                        if (preMoveDirection != Direction.LEFT)
                            mRecordCursor.move(PULSE_RATE_X_AXIS_WIDTH - 1);
                        // Past the end of the cursor moveToNext fails, and moveToPrevious puts the
                        // cursor back on the last row; the charts are left unchanged.
                        if (mRecordCursor.moveToNext()) {
                            RefreshViews(mRecordCursor, Direction.LEFT);
                        } else {
                            mRecordCursor.moveToPrevious();
                        }
                        preMoveDirection = Direction.LEFT;
                        Log.i(TAG, "onTouch: Corsor Position " + mRecordCursor.getPosition());
                        oldX = event.getX();
                    } else if (event.getX() - oldX > 60) {
                        // Mirror case: from the right edge the cursor goes back 11 rows to the
                        // left edge, then steps to the earlier row. At the first row the failed
                        // step is undone with moveToNext.
                        if (preMoveDirection != Direction.RIGHT)
                            mRecordCursor.move(1 - PULSE_RATE_X_AXIS_WIDTH);
                        if (mRecordCursor.moveToPrevious()) {
                            RefreshViews(mRecordCursor, Direction.RIGHT);
                        } else {
                            mRecordCursor.moveToNext();
                        }
                        Log.i(TAG, "onTouch: Corsor Position " + mRecordCursor.getPosition());
                        preMoveDirection = Direction.RIGHT;
                        oldX = event.getX();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    break;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout named by ContentView and fills the ViewInject fields, which the
        // listener below and init both use.
        View v = x.view().inject(this, inflater, container);

        // A rightward drag of more than 100 pixels opens the sliding menu, and releasing the touch
        // runs menuCheck. Returning true consumes the events here.
        llChartContent.setOnTouchListener(new View.OnTouchListener() {
            float oldX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        oldX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getX() - oldX > 100) {
                            Log.i(TAG, "onTouch: Sliding----");
                            ((MainActivity) getActivity()).getmSlidingMenu().openMenu();
                            oldX = event.getX();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        ((MainActivity) getActivity()).getmSlidingMenu().menuCheck();
                        break;
                }


                return true;
            }
        });

        init();
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fresh cursor is opened every time the fragment is shown, so records added meanwhile
        // appear; init closes the old one.
        if (!hidden) {
            init();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the export thread, which passes it to the email step.
        mContext = activity;
    }


    /**
     * Must run after the views are injected. Besides opening the new cursor, it resets the labels
     * to dashes and rebuilds both charts. Both builders leave the cursor on its last row, the
     * right edge, so preMoveDirection is set to LEFT to match.
     */
    public void init() {
        String userName = ((MainActivity) getActivity()).currentUser.getName();
        if (mRecordCursor != null) mRecordCursor.close();
        mRecordCursor = RecordDAO.getCursor(userName);
        tvChartSpO2.setText("- -");
        tvChartPulseRate.setText("- -");
        tvRecordDate.setText("----/--/-- --:--:--");
        initPulseRateChart();
        initSpO2Chart();
        preMoveDirection = Direction.LEFT;
    }


    /**
     * Loads the last 12 rows, or fewer if the cursor is shorter, as points x = 0 to 11.
     * RefreshViews(null) runs for each row, so the labels end up showing the last row. With an
     * empty cursor the line has no points and the labels keep their dashes.
     */
    public void initPulseRateChart() {
        List<PointValue> mValues = new ArrayList<>();

        // Example with 20 rows: the last is row 19, moving back 12 lands on row 7, and the loop
        // reads rows 8 to 19 as x = 0 to 11.
        mRecordCursor.moveToLast();
        // If the move fails, the cursor is put before the first row, so the loop starts at the
        // first row.
        if (!mRecordCursor.move(-PULSE_RATE_X_AXIS_WIDTH))
            mRecordCursor.moveToPosition(-1);
        for (int i = 0; i < PULSE_RATE_X_AXIS_WIDTH; i++) {
            if (mRecordCursor.moveToNext()) {
                Record mRecord = RecordDAO.getRecord(mRecordCursor);
                mValues.add(new PointValue(i, mRecord.getPulseRate()));
                RefreshViews(mRecordCursor, null);
            }
        }

        Line pulseRate_line = new Line(mValues)
                .setColor(PULSE_RATE_LINE_COLOR)
                .setStrokeWidth((int) SizeUtils.getDPDimension(getActivity(), 1f / 2))
                .setFilled(true)
                .setPointRadius((int) SizeUtils.getDPDimension(getActivity(), 6f / 5));

        List<Line> mLines = new ArrayList<>();
        mLines.add(pulseRate_line);

        LineChartData lineChartData = new LineChartData();
        lineChartData.setLines(mLines);
        // Y labels take at most four characters. The X axis is drawn inside the chart with
        // transparent text, so no X labels show.
        lineChartData.setAxisYLeft(new Axis().setMaxLabelChars(4));
        Axis mAxis = new Axis();
        mAxis.setTextColor(Color.TRANSPARENT);
        mAxis.setInside(true);
        lineChartData.setAxisXBottom(mAxis);


        chartPulseRate.setScrollContainer(true);
        chartPulseRate.setZoomEnabled(false);  //屏蔽放大缩小
        // Automatic viewport fitting is off, so the fixed window set by ViewPortCalcute stays
        // after the data changes.
        chartPulseRate.setViewportCalculationEnabled(false);
        ViewPortCalcute(chartPulseRate, mValues);
        chartPulseRate.setLineChartData(lineChartData);
        chartPulseRate.setOnTouchListener(mChartTouchListener); //支持左右滑动
        chartPulseRate.setOnValueTouchListener(mValueSelectListener);
        chartPulseRate.getTouchHandler().setValueSelectionEnabled(true);
        // Highlights the rightmost slot, where the cursor sits after init.
        setSelectPoint(chartPulseRate, PULSE_RATE_X_AXIS_WIDTH - 1) ;
    }


    /**
     * Builds the same window as the pulse-rate chart but does not refresh the labels. It also
     * leaves the cursor on the last row.
     */
    public void initSpO2Chart() {
        List<PointValue> mValues = new ArrayList<>();

        mRecordCursor.moveToLast();
        if (!mRecordCursor.move(-SPO2_X_AXIS_WIDTH))
            mRecordCursor.moveToPosition(-1);
        for (int i = 0; i < SPO2_X_AXIS_WIDTH; i++) {
            if (mRecordCursor.moveToNext()) {
                Record mRecord = RecordDAO.getRecord(mRecordCursor);
                mValues.add(new PointValue(i, mRecord.getSpo2()));
            }
        }

        Line spO2_line = new Line(mValues)
                .setColor(SPO2_LINE_COLOR)
                .setStrokeWidth((int) SizeUtils.getDPDimension(getActivity(), 1f / 2))
                .setFilled(true)
                .setPointRadius((int) SizeUtils.getDPDimension(getActivity(), 6f / 5));

        List<Line> mLines = new ArrayList<>();
        mLines.add(spO2_line);

        LineChartData lineChartData = new LineChartData();
        lineChartData.setLines(mLines);
        lineChartData.setAxisYLeft(new Axis().setMaxLabelChars(4));
        Axis mAxis = new Axis();
        mAxis.setTextColor(Color.TRANSPARENT);
        mAxis.setInside(true);

        lineChartData.setAxisXBottom(mAxis);


        chartSpO2.setScrollContainer(true);
        chartSpO2.setZoomEnabled(false);  //屏蔽放大缩小
        chartSpO2.setViewportCalculationEnabled(false);
        ViewPortCalcute(chartSpO2, mValues);
        chartSpO2.setLineChartData(lineChartData);
        chartSpO2.setOnTouchListener(mChartTouchListener); //支持左右滑动
        chartSpO2.setOnValueTouchListener(mValueSelectListener);
        chartSpO2.getTouchHandler().setValueSelectionEnabled(true);
        setSelectPoint(chartSpO2, SPO2_X_AXIS_WIDTH - 1) ;
    }

    /**
     * Highlights point pointPosition on the chart's only line.
     */
    void setSelectPoint(LineChartView chartView, int pointPosition) {
        chartView.getSelectedValue().set(0, pointPosition, SelectedValue.SelectedValueType.LINE);
    }

    /**
     * xUtils routes clicks on these four views to this method.
     */
    @Event({R.id.ivMoveRight, R.id.ivMoveLeft, R.id.btnChartExport, R.id.btnChartMenu})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMoveLeft:
                // Left button: the same step as a rightward swipe.
                if (preMoveDirection != Direction.RIGHT)
                    mRecordCursor.move(1 - PULSE_RATE_X_AXIS_WIDTH);
                if (mRecordCursor.moveToPrevious()) {
                    RefreshViews(mRecordCursor, Direction.RIGHT);
                } else {
                    mRecordCursor.moveToNext();
                }
                Log.i(TAG, "onTouch: Corsor Position " + mRecordCursor.getPosition());
                preMoveDirection = Direction.RIGHT;

                break;

            case R.id.ivMoveRight:
                // Right button: the same step as a leftward swipe.
                if (preMoveDirection != Direction.LEFT)
                    mRecordCursor.move(PULSE_RATE_X_AXIS_WIDTH - 1);
                if (mRecordCursor.moveToNext()) {
                    RefreshViews(mRecordCursor, Direction.LEFT);
                } else {
                    mRecordCursor.moveToPrevious();
                }
                preMoveDirection = Direction.LEFT;
                Log.i(TAG, "onTouch: Corsor Position " + mRecordCursor.getPosition());
                break;

            case R.id.btnChartMenu:
                ((MainActivity) getActivity()).toggleMenu();
                break;

            case R.id.btnChartExport:
                // The dialog stays up until the worker thread has written the file.
                final ProgressDialog mExportProgressDialog = new ProgressDialog(getActivity());
                mExportProgressDialog.setMessage(getResources().getString(R.string.chart_exporting));
                mExportProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String userName = ((MainActivity) getActivity()).currentUser.getName();
                        // The file name is the user name, a dash, the current time as formatted by
                        // DateUtils, and .csv.
                        String fileName = userName + "-" + DateUtils.Long2FileDate(System.currentTimeMillis()) + ".csv";
                        // The export reads from its own cursor, so the chart cursor's position is
                        // not disturbed.
                        boolean saved = ExportUtils.ExportToCSV(RecordDAO.getCursor(userName), fileName);
                        // The dialog is dismissed from this worker thread before the email is
                        // started; a file that failed to write is not sent.
                        mExportProgressDialog.dismiss();
                        if (saved) ExportUtils.ExportToEmail(mContext, fileName);
                    }
                }).start();
                mExportProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                break;

        }
    }


    /**
     * Slides the window one slot: each point's x shifts by one, the point pushed outside is
     * dropped, and insertValue fills the free edge. Example with 12 points going LEFT: x 0 to 11
     * become -1 to 10, the -1 point is removed, and the new point is added at x = 11, the size
     * after removal. Going RIGHT, x 1 to 12 lose the point at 12, and the new one goes in at x =
     * 0.
     */
    public void move(LineChartView chartView, Direction direction, int insertValue) {
        LineChartData lineChartData = chartView.getLineChartData();
        Line line = lineChartData.getLines().get(0);
        List<PointValue> pointValues = line.getValues();
        for (PointValue value : pointValues) {
            if (direction == Direction.LEFT) {
                value.set(value.getX() - 1, value.getY());
            } else {
                value.set(value.getX() + 1, value.getY());
            }
        }
        if (direction == Direction.LEFT) {
            pointValues.remove(0);
            pointValues.add(new PointValue(pointValues.size(), insertValue));
        } else {
            pointValues.remove(pointValues.size() - 1);
            pointValues.add(0, new PointValue(0, insertValue));
        }
        // The Y range is recomputed from the shifted points, and the data is set again so the
        // chart redraws.
        ViewPortCalcute(chartView, pointValues);
        chartView.setLineChartData(lineChartData);
    }

    /**
     * Shows the row under the cursor in both labels, both ParamViews and the date, without moving
     * the cursor. The parameter hides the field of the same name. With a direction it also slides
     * both charts and highlights the new point: slot 0 for RIGHT, slot 11 for LEFT. With null only
     * the displays change, as for selection and the first load.
     */
    public void RefreshViews(Cursor recordCorsor, Direction preMoveDirection) {
        int spO2Value = RecordDAO.getRecord(recordCorsor).getSpo2();
        int pulseRateValue = RecordDAO.getRecord(recordCorsor).getPulseRate();

        tvChartSpO2.setText(spO2Value + "");
        tvChartPulseRate.setText(pulseRateValue + "");

        pvChartSpO2.refreshValue(spO2Value);
        pvChartPulseRate.refreshValue(pulseRateValue);

        tvRecordDate.setText(DateUtils.Long2Date(RecordDAO.getRecord(recordCorsor).getTime()));

        if (preMoveDirection != null) {
            move(chartSpO2, preMoveDirection, spO2Value);
            move(chartPulseRate, preMoveDirection, pulseRateValue);
        }
        if (preMoveDirection == Direction.RIGHT) {
            setSelectPoint(chartSpO2, 0);
            setSelectPoint(chartPulseRate, 0) ;
        } else if (preMoveDirection == Direction.LEFT) {
            setSelectPoint(chartSpO2, SPO2_X_AXIS_WIDTH - 1);
            setSelectPoint(chartPulseRate, PULSE_RATE_X_AXIS_WIDTH - 1) ;
        }
    }


    /**
     * Sets a fixed window. Y runs from the lowest value minus 5 to the highest plus 5; X runs from
     * 0 to 11 whatever the point count, so a short series sits at the left. Example: SpO2 values
     * 94 to 99 give 89 to 104, and the top is then capped at 100.
     */
    public void ViewPortCalcute(LineChartView chartView, List<PointValue> pointValues) {
        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;

        for (PointValue pointValue : pointValues) {
            float value = pointValue.getY();
            // Y values are truncated to int before the margins are added.
            if (value < minValue)
                minValue = (int) value;
            if (value > maxValue)
                maxValue = (int) value;
        }
        // With no records the extremes keep their start values, which would invert the window;
        // it is centred on 0 instead.
        if (pointValues.isEmpty()) minValue = maxValue = 0;

        // The SpO2 chart's maximum viewport only supplies a Viewport object; all four sides are
        // overwritten below.
        Viewport v = new Viewport(chartSpO2.getMaximumViewport());
        v.bottom = minValue - 5;
        v.top = maxValue + 5;
        if (chartView == chartSpO2 && v.top > 100) //SpO2 特殊处理
            v.top = 100;
        v.left = 0;
        v.right = SPO2_X_AXIS_WIDTH - 1;
        // Setting both the maximum and the current viewport to the same window keeps the chart
        // from scrolling past it.
        chartView.setMaximumViewport(v);
        chartView.setCurrentViewport(v);
    }
}
