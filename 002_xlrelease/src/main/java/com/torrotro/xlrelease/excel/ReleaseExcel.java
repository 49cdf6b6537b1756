/*
 * Exports a release plan as an Excel sheet, with one row for the release, one per phase and one
 * per task under its phase. addContent plans the release tree against the current time and walks
 * it. Each row builder writes its cells through helpers that read dates and durations from the
 * planned tree items and everything else from the domain objects. Cell styles are built per cell
 * by getStyle, which reads the isPhaseRow and isReleaseRow flags and the current phaseStyle. Those
 * must therefore be set before a row's cells are written and cleared afterwards.
 */
package com.torrotro.xlrelease.excel;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ReleaseExcel extends Export {

  /**
   * Zero-based column positions shared by the header row and every data row; the header leaves the
   * title, type and status columns empty.
   */
  public static final int TITLE_COLUMN = 0;
  public static final int TASK_TYPE_COLUMN = 1;
  public static final int STATUS_COLUMN = 2;
  public static final int SCHEDULED_START_DATE_COLUMN = 3;
  public static final int DUE_DATE_COLUMN = 4;
  public static final int START_DATE_COLUMN = 5;
  public static final int END_DATE_COLUMN = 6;
  public static final int DURATION_COLUMN = 7;
  public static final int ASSIGNEE_COLUMN = 8;
  public static final int TEAM_COLUMN = 9;
  public static final int FLAG_COMMENT_COLUMN = 10;
  public static final int DELAYED_COLUMN = 11;
  public static final int FAILURE_COUNT_COLUMN = 12;

  private static final String SCHEDULED_START_DATE_HEADER = "Scheduled start date";
  private static final String DUE_DATE_HEADER = "Due date";
  private static final String START_DATE_HEADER = "Start date";
  private static final String END_DATE_HEADER = "End date";
  private static final String DURATION_HEADER = "Duration";
  private static final String ASSIGNEE_HEADER = "Assignee";
  private static final String TEAM_HEADER = "Team";
  private static final String FLAG_COMMENT_HEADER = "Status comment";
  private static final String DELAYED_HEADER = "Delayed";
  private static final String FAILURE_COUNT_HEADER = "Number of failure";


  private static final String DEFAULT_PHASE_COLOR = "#009CDB";
  /**
   * Prints a duration as space-separated day, hour, minute and second parts; for example, 27 hours
   * 5 minutes prints as "1d 3h 5m". Zero fields are left out unless all of them are zero, and
   * milliseconds are never printed.
   */
  private static final PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
     .appendDays().appendSuffix("d").appendSeparator(" ")
     .appendHours().appendSuffix("h").appendSeparator(" ")
     .appendMinutes().appendSuffix("m").appendSeparator(" ")
     .appendSeconds().appendSuffix("s").toFormatter();


  private PlannerReleaseTree tree;
  private Release release;
  private UserInfoResolver userInfoResolver;
  /**
   * Fill style of the phase row being written, reused by getStyle so that every cell in that row
   * keeps the phase color.
   */
  private XSSFCellStyle phaseStyle;
  private XSSFCellStyle dateStyle;
  /**
   * These are set only while a phase row or the release row is being built; getStyle uses them to
   * add the phase fill or the bold font.
   */
  private boolean isPhaseRow = false;
  private boolean isReleaseRow = false;

  public ReleaseExcel(Release release, UserInfoResolver userInfoResolver) {
    this.release = release;
    this.userInfoResolver = userInfoResolver;
  }

  @Override
  protected void addContent() {
    // The date format is created once per workbook, before any row is written, because getStyle
    // copies its data format into every date cell style.
    this.dateStyle = workBook.createCellStyle();
    this.dateStyle.setDataFormat(workBook.createDataFormat().getFormat("dd-MM-yy hh:mm"));
    // Planning runs before any row is written, since the date and duration cells read their values
    // from the planned tree items.
    tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(release));
    Planner.makePlan(tree, DateTime.now());
    addReleaseRow();
    for (PlannerReleaseItem phase : tree.root().getPhases()) {
      addPhaseRow(phase);
      for (PlannerReleaseItem task : phase.getAllTasks()) {
        addTaskRow(task);
      }
    }
  }

  @Override
  protected void setColumnsWidth() {
    sheet.setColumnWidth(TITLE_COLUMN, numberOfCharacter(30));
    sheet.setColumnWidth(TASK_TYPE_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(STATUS_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(SCHEDULED_START_DATE_COLUMN, numberOfCharacter(16));
    sheet.setColumnWidth(DUE_DATE_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(START_DATE_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(END_DATE_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(DURATION_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(ASSIGNEE_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(TEAM_COLUMN, numberOfCharacter(15));
    sheet.setColumnWidth(FLAG_COMMENT_COLUMN, numberOfCharacter(20));
    sheet.setColumnWidth(DELAYED_COLUMN, numberOfCharacter(5));
    sheet.setColumnWidth(FAILURE_COUNT_COLUMN, numberOfCharacter(5));
  }

  @Override
  protected void addHeaderRow() {
    XSSFRow row = sheet.createRow(rowIndex++);
    CellUtil.createCell(row, SCHEDULED_START_DATE_COLUMN, SCHEDULED_START_DATE_HEADER);
    CellUtil.createCell(row, DUE_DATE_COLUMN, DUE_DATE_HEADER);
    CellUtil.createCell(row, START_DATE_COLUMN, START_DATE_HEADER);
    CellUtil.createCell(row, END_DATE_COLUMN, END_DATE_HEADER);
    CellUtil.createCell(row, DURATION_COLUMN, DURATION_HEADER);
    CellUtil.createCell(row, ASSIGNEE_COLUMN, ASSIGNEE_HEADER);
    CellUtil.createCell(row, TEAM_COLUMN, TEAM_HEADER);
    CellUtil.createCell(row, FLAG_COMMENT_COLUMN, FLAG_COMMENT_HEADER);
    CellUtil.createCell(row, DELAYED_COLUMN, DELAYED_HEADER);
    CellUtil.createCell(row, FAILURE_COUNT_COLUMN, FAILURE_COUNT_HEADER);
    // Leaves an empty row between the header and the release row.
    sheet.createRow(rowIndex++);
  }

  private void addReleaseRow() {
    // The flag makes every style created for this row bold. It is cleared before the spacer row,
    // so later rows are not affected.
    isReleaseRow = true;
    XSSFRow row = sheet.createRow(rowIndex++);
    PlannerReleaseItem plannedRelease = tree.root();
    addTitleCell(release, row);
    // Status and flag comment come from the release itself; the dates and the duration come from
    // the planned root of the tree.
    CellUtil.createCell(row, STATUS_COLUMN, release.getStatus().toString(), getDefaultStyle());
    addScheduledStartDateCell(plannedRelease, row);
    addDueDateCell(plannedRelease, row);
    addStartDateCell(plannedRelease, row);
    addEndDateCell(plannedRelease, row);
    addDurationCell(plannedRelease, row);
    addFlagCommentCell(release, row);
    isReleaseRow = false;
    sheet.createRow(rowIndex++);
  }

  private void addPhaseRow(PlannerReleaseItem plannedPhase) {
    // applyPhaseColorToRow must run before any cell is written, because getStyle reads phaseStyle
    // while isPhaseRow is set. Otherwise cells would get the previous phase's fill, or fail on a
    // null style for the first phase.
    isPhaseRow = true;
    Phase phase = (Phase) plannedPhase.getItem();
    XSSFRow row = sheet.createRow(rowIndex++);
    applyPhaseColorToRow(phase, row);
    addTitleCell(phase, row);
    CellUtil.createCell(row, STATUS_COLUMN, phase.getStatus().toString(), getDateStyle());
    addScheduledStartDateCell(plannedPhase, row);
    addDueDateCell(plannedPhase, row);
    addStartDateCell(plannedPhase, row);
    addEndDateCell(plannedPhase, row);
    addDurationCell(plannedPhase, row);
    isPhaseRow = false;
  }

  private void addTaskRow(PlannerReleaseItem plannedTask) {
    XSSFRow row = sheet.createRow(rowIndex++);
    // addTitleCell prefixes task titles with the path of their task groups, so grouped tasks still
    // show where they sit.
    Task task  = (Task) plannedTask.getItem();
    addTitleCell(task, row);
    CellUtil.createCell(row, TASK_TYPE_COLUMN, getTaskType(task), getDateStyle());
    CellUtil.createCell(row, STATUS_COLUMN, task.getStatus().toString(), getDateStyle());
    addScheduledStartDateCell(plannedTask, row);
    addDueDateCell(plannedTask, row);
    addStartDateCell(plannedTask, row);
    addEndDateCell(plannedTask, row);
    addDurationCell(plannedTask, row);
    addAssigneeCell(task, row);
    addTeamCell(task, row);
    addFlagCommentCell(task, row);
    addDelayedCell(task, row);
    addFailureCountCell(task, row);
  }

  private void applyPhaseColorToRow(Phase phase, XSSFRow row) {
    String phaseColor = phase.getColor();
    phaseStyle = workBook.createCellStyle();
    if (phaseColor == null) {
      phaseColor = DEFAULT_PHASE_COLOR;
    }
    // Color.decode parses the hex string and the two brighter() calls lighten it, so the phase
    // shows as a paler fill. A phase without a color uses the default hex.
    Color color = Color.decode(phaseColor).brighter().brighter();
    phaseStyle.setFillForegroundColor(new XSSFColor(color));
    phaseStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    row.setRowStyle(phaseStyle);
  }

  private void addTitleCell(Task task, XSSFRow row) {
    String title = task.getTitle();
    TaskContainer container = task.getContainer();
    // Walks up through nested task groups, prefixing each group's title. For example, a task
    // "Deploy" in group "Prod" inside group "Europe" becomes "Europe / Prod / Deploy". The loop
    // stops at the first container that is not a TaskGroup.
    while (container instanceof TaskGroup) {
      title = ((TaskGroup)container).getTitle() + " / " + title;
      container = ((TaskGroup) container).getContainer();
    }
    addTitleCell(title, row);
  }

  private void addTitleCell(PlanItem item, XSSFRow row) {
    addTitleCell(item.getTitle(), row);
  }

  private void addTitleCell(String title, XSSFRow row) {
    // Variable placeholders in every title are replaced with the release's string variable values
    // before the cell is written.
    title = VariableHelper.replaceAll(title, release.getAllStringVariableValues(), new HashSet<>(), false);
    CellUtil.createCell(row, TITLE_COLUMN, title, getDefaultStyle());
  }

  private void addScheduledStartDateCell(PlannerReleaseItem item, XSSFRow row) {
    Date date = item.getScheduledStartDate();
    // An item without a scheduled start date gets no cell at all, leaving the column blank; the
    // other date helpers follow the same rule.
    if (date != null) {
      XSSFCell scheduledStartDateCell = row.createCell(SCHEDULED_START_DATE_COLUMN);
      scheduledStartDateCell.setCellValue(date);
      scheduledStartDateCell.setCellStyle(getDateStyle());
    }
  }

  private void addDueDateCell(PlannerReleaseItem item, XSSFRow row) {
    Date date = item.getDueDate();
    if (date != null) {
      XSSFCell dueDateCell = row.createCell(DUE_DATE_COLUMN);
      dueDateCell.setCellValue(date);
      dueDateCell.setCellStyle(getDateStyle());
    }
  }

  private void addStartDateCell(PlannerReleaseItem item, XSSFRow row) {
    Date date = item.getStartDate();
    if (date != null) {
      XSSFCell startDateCell = row.createCell(START_DATE_COLUMN);
      startDateCell.setCellValue(date);
      startDateCell.setCellStyle(getDateStyle());
    }
  }

  private void addEndDateCell(PlannerReleaseItem item, XSSFRow row) {
    Date date = item.getEndDate();
    if (date != null) {
      XSSFCell endDateCell = row.createCell(END_DATE_COLUMN);
      endDateCell.setCellValue(date);
      endDateCell.setCellStyle(getDateStyle());
    }
  }

  private void addDurationCell(PlannerReleaseItem item, XSSFRow row) {
    Duration duration = item.getDuration();
    if (duration != null) {
      XSSFCell durationCell = row.createCell(DURATION_COLUMN);
      // The duration is first turned into a day-time period, so hours beyond 24 roll into days
      // before formatting.
      durationCell.setCellValue(periodFormatter.print(duration.toPeriod().normalizedStandard(PeriodType.dayTime())));
      durationCell.setCellStyle(getDefaultStyle());
    }
  }

  private void addAssigneeCell(Task task, XSSFRow row) {
    // The owner may contain a release variable, so it is resolved first. The user lookup then
    // turns it into a full name or, failing that, the username.
    String taskOwner = VariableHelper.replaceAll(task.getOwner(), release.getAllStringVariableValues(), new HashSet<>(), false);
    CellUtil.createCell(row, ASSIGNEE_COLUMN, userInfoResolver.getFullNameOrUsernameOf(taskOwner), getDefaultStyle());
  }

  private void addTeamCell(Task task, XSSFRow row) {
    CellUtil.createCell(row, TEAM_COLUMN, task.getTeam(), getDefaultStyle());
  }

  private void addFlagCommentCell(PlanItem item, XSSFRow row) {
    // OK writes nothing. Attention-needed gets an orange fill and at-risk a red one; any other
    // status gets the comment without a colored fill.
    if (item.getFlagStatus() == FlagStatus.OK) {
      return;
    }
    XSSFColor backgroundColor = null;
    if (item.getFlagStatus() == FlagStatus.ATTENTION_NEEDED) {
      backgroundColor = new XSSFColor(Color.ORANGE);
    } else if (item.getFlagStatus() == FlagStatus.AT_RISK) {
      backgroundColor = new XSSFColor(Color.RED);
    }
    CellUtil.createCell(row, FLAG_COMMENT_COLUMN, item.getFlagComment(), getStyle(false, backgroundColor));
  }

  private void addDelayedCell(Task task, XSSFRow row) {
    // Any delay count above zero prints "Yes"; zero prints "No".
    CellUtil.createCell(row, DELAYED_COLUMN, task.getDelayedCount() > 0 ? "Yes" : "No", getDefaultStyle());
  }

  private void addFailureCountCell(Task task, XSSFRow row) {
    CellUtil.createCell(row, FAILURE_COUNT_COLUMN, String.valueOf(task.getFailuresCount()), getDefaultStyle());
  }

  private XSSFCellStyle getDefaultStyle() {
    return getStyle(false, null);
  }

  private XSSFCellStyle getDateStyle() {
    return getStyle(true, null);
  }

  private XSSFCellStyle getStyle(boolean isDate, XSSFColor backgroundColor) {
    // A new style is created on every call, so the fill and font choices below apply to one cell
    // only.
    XSSFCellStyle cellStyle = workBook.createCellStyle();
    if (isDate) {
      cellStyle.setDataFormat(dateStyle.getDataFormat());
    }
    // An explicit background takes precedence over the phase fill, and the phase fill applies only
    // while isPhaseRow is set.
    if (backgroundColor != null) {
      cellStyle.setFillForegroundColor(backgroundColor);
      cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    } else if (isPhaseRow) {
      cellStyle.setFillForegroundColor(phaseStyle.getFillForegroundXSSFColor());
      cellStyle.setFillPattern(phaseStyle.getFillPatternEnum());
    }
    // Release-row cells get a bold font on top of any fill.
    if (isReleaseRow) {
      XSSFFont font = workBook.createFont();
      font.setBold(true);
      cellStyle.setFont(font);
    }

    return cellStyle;
  }

  private String getTaskType(Task task) {
    String typeLabel = task.getType().getDescriptor().getLabel();
    // Falls back to the type's name when the descriptor has no label.
    return Strings.isNullOrEmpty(typeLabel) ? task.getType().getName() : typeLabel;
  }
}
