// Stand-in for imagej-common's ImageJService (not served by any registry reached here): the
// service interface CLIJ's services implement.
package net.imagej

trait ImageJService extends org.scijava.service.SciJavaService
