/*
 * Reads one argument, either inline JSON or a path to a properties file opened through the Hadoop
 * FileSystem, and turns it into a JSONObject of job parameters. It logs a copy with the password
 * masked, then hands the full parameters to FieldsHandler or FileHandler according to the type
 * key.
 */
package com.mob.job

import java.net.URI
import java.util.Properties

import com.alibaba.fastjson.{JSON, JSONObject}
import com.mob.constants.QcConstants
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import com.mob.handler.{FieldsHandler, FileHandler}
import com.mob.utils.SparkUtils
import org.slf4j.LoggerFactory

object QcTool {

  private[this] val logger = LoggerFactory.getLogger(QcTool.getClass)

  def main(args: Array[String]): Unit = {
    if (args.length > 0) {
      val paramStr = args(0)
      var params = new JSONObject()
      if(paramStr.startsWith("{")){
        params = JSON.parseObject(paramStr)
      }else{
        // Only a path is logged as given: inline JSON may hold the MySQL password.
        logger.info(paramStr)
        // The scheme of the path's URI picks which filesystem is opened.
        val fs = FileSystem.get(URI.create(paramStr), new Configuration())
        val in = fs.open(new Path(paramStr))
        val prop = new Properties()
        try prop.load(in) finally in.close()
        params = SparkUtils.propertyToJson(prop)
      }
      // The mask goes on a copy, so the handlers still receive the real password.
      val logged = params.clone().asInstanceOf[JSONObject]
      if (logged.containsKey(QcConstants.PASSWORD)) logged.put(QcConstants.PASSWORD, "******")
      logger.info(logged.toJSONString)
      val qcType = params.getString(QcConstants.TYPE)
      // A type matching neither constant, or a missing one, ends in a MatchError.
      qcType match {
        case QcConstants.FIELD => FieldsHandler.execute(params)
        case QcConstants.FILE => FileHandler.execute(params)
      }
    } else {
      throw new IllegalArgumentException("入参为null")
    }
  }
}
