/*
 * Loads conf.properties from the classpath once, when the object is first used, and exposes typed
 * lookups as function values. A missing file or load error is only logged, which leaves the
 * properties empty.
 */
package com.mob.conf

import java.util.Properties

import org.slf4j.LoggerFactory

object ConfigurationManager {

  private[this] val logger = LoggerFactory.getLogger(this.getClass)

  private[this] val prop = new Properties()

  val getString: String => String = key => prop.getProperty(key)

  /**
   * Parses with toInt, so a missing or non-numeric value throws rather than falling back to a
   * default.
   */
  val getInt: String => Int = key => getString(key).toInt

  val getBoolean: String => Boolean = key => getString(key).toBoolean

  val getLong: String => Long = key => getString(key).toLong

  try {
    val in = this.getClass.getClassLoader.getResourceAsStream("conf.properties")
    try prop.load(in) finally in.close()
  } catch {
    case e: Exception => logger.error("ConfigurationManager error:", e)
  }

}
