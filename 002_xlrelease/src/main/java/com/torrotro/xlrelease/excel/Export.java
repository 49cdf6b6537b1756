/*
 * Base for single-sheet XLSX exports. getWorkBook starts a new workbook and sheet, calls the
 * subclass hooks in the order header row, column widths, content, and returns the workbook.
 */
package com.torrotro.xlrelease.excel;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class Export {

  protected XSSFWorkbook workBook;
  protected XSSFSheet sheet;
  protected int rowIndex = 0;

  public Export() {
    this.workBook = new XSSFWorkbook();
    this.sheet = workBook.createSheet();
  }

  protected abstract void addContent();

  protected abstract void setColumnsWidth();

  protected abstract void addHeaderRow();

  public Workbook getWorkBook() {
    this.workBook = new XSSFWorkbook();
    this.sheet = workBook.createSheet();
    addHeaderRow();
    setColumnsWidth();
    addContent();
    return this.workBook;
  }

  /**
   * Converts a width in characters into POI's column-width unit of 1/256 character; for example,
   * 30 characters gives 7680.
   */
  protected int numberOfCharacter(int number) {
    return number * 256;
  }
}
