/*
 * Implements PDFBox's ResourceCache without storing anything. Every lookup returns null and every
 * put discards its argument, so a null result means nothing was cached. Each font, colour space,
 * graphics state, shading, pattern, property list or XObject is therefore read from the document
 * again whenever a page needs it, and none is kept after that page is done.
 */
package com.ixroren.ocr.transformers

import org.apache.pdfbox.cos.COSObject
import org.apache.pdfbox.pdmodel.ResourceCache
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.PDXObject
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState

/**
 * A PDFBox resource cache that keeps nothing, so rendered pages do not hold on to fonts and images.
 */
class DoNothingCache extends ResourceCache {
  /**
   * Every getter returns null whatever was put before, so memory use stays flat but resources are
   * parsed again on each use.
   */
  override def getFont(indirect: COSObject): PDFont = null
  override def getColorSpace(indirect: COSObject): PDColorSpace = null
  override def getExtGState(indirect: COSObject): PDExtendedGraphicsState = null
  override def getShading(indirect: COSObject): PDShading = null
  override def getPattern(indirect: COSObject): PDAbstractPattern = null
  override def getProperties(indirect: COSObject): PDPropertyList = null
  override def getXObject(indirect: COSObject): PDXObject = null
  /**
   * Each put overload is a no-op, so a later get for the same object still returns null.
   */
  override def put(indirect: COSObject, font: PDFont): Unit = ()
  override def put(indirect: COSObject, colorSpace: PDColorSpace): Unit = ()
  override def put(indirect: COSObject, extGState: PDExtendedGraphicsState): Unit = ()
  override def put(indirect: COSObject, shading: PDShading): Unit = ()
  override def put(indirect: COSObject, pattern: PDAbstractPattern): Unit = ()
  override def put(indirect: COSObject, propertyList: PDPropertyList): Unit = ()
  override def put(indirect: COSObject, xobject: PDXObject): Unit = ()
}
