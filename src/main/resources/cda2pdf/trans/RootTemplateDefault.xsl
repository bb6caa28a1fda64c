<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a CDA document as XHTML: title, patient, sections with their narrative text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n1="urn:hl7-org:v3" xmlns="http://www.w3.org/1999/xhtml" exclude-result-prefixes="n1">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:param name="fontScaleFactor" select="'100'"/>
  <xsl:param name="repeatTableHeaderOnPageBreak" select="'0'"/>
  <xsl:param name="sectionTitleWhiteBackgroundColor" select="'0'"/>
  <xsl:param name="showRevisionMarks" select="'0'"/>
  <xsl:param name="addAddressForLetterService" select="'0'"/>
  <xsl:param name="fullDocument" select="'0'"/>
  <xsl:param name="verticalNotes" select="''"/>

  <xsl:template match="/n1:ClinicalDocument">
    <html>
      <head>
        <title><xsl:value-of select="n1:title"/></title>
        <style type="text/css">
          @page { size: A4; margin: 70pt 60pt 45pt 40pt; @left-middle { content: element(notes); } }
          body { font-family: Helvetica, sans-serif; font-size: <xsl:value-of select="10 * $fontScaleFactor div 100"/>pt; }
          .notes { position: running(notes); font-size: 6pt; }
          .letterhead { page-break-after: always; padding-top: 80pt; }
          h2 { font-size: 1.2em; padding: 2pt; background-color: #e0e0e0; }
          <xsl:if test="$sectionTitleWhiteBackgroundColor = '1'">h2 { background-color: #ffffff; }</xsl:if>
          table { border-collapse: collapse; <xsl:if test="$repeatTableHeaderOnPageBreak = '1'">-fs-table-paginate: paginate;</xsl:if> }
          th, td { border: 0.5pt solid #808080; padding: 2pt; }
          <xsl:if test="$showRevisionMarks = '1'">.inserted { text-decoration: underline; } .deleted { text-decoration: line-through; }</xsl:if>
        </style>
      </head>
      <body>
        <div class="notes"><xsl:value-of select="$verticalNotes"/></div>
        <xsl:if test="$addAddressForLetterService = '1'">
          <div class="letterhead">
            <xsl:for-each select="n1:informationRecipient/n1:intendedRecipient">
              <div><xsl:apply-templates select="n1:informationRecipient/n1:name"/></div>
              <xsl:apply-templates select="n1:addr"/>
            </xsl:for-each>
          </div>
        </xsl:if>
        <h1><xsl:value-of select="n1:title"/></h1>
        <xsl:for-each select="n1:recordTarget/n1:patientRole">
          <p>Patient: <xsl:apply-templates select="n1:patient/n1:name"/>
            <xsl:apply-templates select="n1:patient/n1:birthTime"/></p>
        </xsl:for-each>
        <xsl:apply-templates select="n1:component/n1:structuredBody/n1:component/n1:section"/>
        <xsl:if test="$fullDocument = '1'">
          <xsl:for-each select="n1:author/n1:assignedAuthor">
            <p>Verfasser: <xsl:apply-templates select="n1:assignedPerson/n1:name"/></p>
          </xsl:for-each>
          <xsl:for-each select="n1:custodian/n1:assignedCustodian/n1:representedCustodianOrganization">
            <p>Verwahrer: <xsl:value-of select="n1:name"/></p>
          </xsl:for-each>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="n1:name">
    <xsl:for-each select="*"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each>
  </xsl:template>

  <xsl:template match="n1:birthTime">
    <xsl:value-of select="concat(', geb. ', substring(@value, 7, 2), '.', substring(@value, 5, 2), '.', substring(@value, 1, 4))"/>
  </xsl:template>

  <xsl:template match="n1:addr">
    <xsl:for-each select="n1:streetAddressLine"><div><xsl:value-of select="."/></div></xsl:for-each>
    <div><xsl:value-of select="concat(n1:postalCode, ' ', n1:city)"/></div>
  </xsl:template>

  <xsl:template match="n1:section">
    <h2><xsl:value-of select="n1:title"/></h2>
    <xsl:apply-templates select="n1:text"/>
    <xsl:apply-templates select="n1:component/n1:section"/>
  </xsl:template>

  <!-- narrative block -->
  <xsl:template match="n1:paragraph"><p><xsl:apply-templates/></p></xsl:template>
  <xsl:template match="n1:list[@listType = 'ordered']"><ol><xsl:apply-templates/></ol></xsl:template>
  <xsl:template match="n1:list"><ul><xsl:apply-templates/></ul></xsl:template>
  <xsl:template match="n1:item"><li><xsl:apply-templates/></li></xsl:template>
  <xsl:template match="n1:br"><br/></xsl:template>
  <xsl:template match="n1:table | n1:caption | n1:thead | n1:tbody | n1:tfoot | n1:tr | n1:th | n1:td">
    <xsl:element name="{local-name()}"><xsl:apply-templates/></xsl:element>
  </xsl:template>
  <xsl:template match="n1:content[@revised = 'insert']">
    <span class="inserted"><xsl:apply-templates/></span>
  </xsl:template>
  <xsl:template match="n1:content[@revised = 'delete']">
    <xsl:if test="$showRevisionMarks = '1'"><span class="deleted"><xsl:apply-templates/></span></xsl:if>
  </xsl:template>
  <xsl:template match="n1:content"><span><xsl:apply-templates/></span></xsl:template>
</xsl:stylesheet>
