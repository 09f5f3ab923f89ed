<?xml version="1.0" encoding="UTF-8"?>
<!-- One pipe-delimited line per award or IDV, in the columns of the header rows in header.properties. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ns1="http://www.fpdsng.com/FPDS">
  <xsl:output method="text"/>

  <xsl:template match="/">
    <xsl:apply-templates select="ns1:listOfAwards/ns1:award | ns1:listOfIDVs/ns1:IDV"/>
  </xsl:template>

  <xsl:template match="ns1:award">
    <xsl:variable name="id" select="ns1:awardID/ns1:awardContractID"/>
    <xsl:value-of select="concat($id/ns1:agencyID, '|', $id/ns1:PIID, '|', $id/ns1:modNumber, '|', $id/ns1:transactionNumber, '|')"/>
    <xsl:call-template name="common"/>
  </xsl:template>

  <xsl:template match="ns1:IDV">
    <xsl:variable name="id" select="ns1:contractID/ns1:IDVID"/>
    <xsl:value-of select="concat($id/ns1:agencyID, '|', $id/ns1:PIID, '|', $id/ns1:modNumber, '|')"/>
    <xsl:call-template name="common"/>
  </xsl:template>

  <xsl:template name="common">
    <xsl:value-of select="concat(ns1:relevantContractDates/ns1:signedDate, '|', ns1:dollarValues/ns1:obligatedAmount, '|', ns1:vendor/ns1:vendorHeader/ns1:vendorName)"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
