<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a vaccination CDA document as XHTML: banner, title, patient and the immunizations. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n1="urn:hl7-org:v3" xmlns="http://www.w3.org/1999/xhtml" exclude-result-prefixes="n1">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:param name="fontScaleFactor" select="'100'"/>
  <xsl:param name="verticalNotes" select="''"/>
  <xsl:param name="bannerText" select="''"/>
  <xsl:param name="showChronologicalView" select="'1'"/>

  <xsl:template match="/n1:ClinicalDocument">
    <html>
      <head>
        <title><xsl:value-of select="n1:title"/></title>
        <style type="text/css">
          @page { size: A4; margin: 70pt 60pt 45pt 40pt; @left-middle { content: element(notes); } }
          body { font-family: Helvetica, sans-serif; font-size: <xsl:value-of select="10 * $fontScaleFactor div 100"/>pt; }
          .notes { position: running(notes); font-size: 6pt; }
          .banner { border: 1pt solid #c00000; padding: 4pt; }
          th, td { text-align: left; padding: 2pt; }
        </style>
      </head>
      <body>
        <div class="notes"><xsl:value-of select="$verticalNotes"/></div>
        <div class="banner"><xsl:value-of select="$bannerText"/></div>
        <h1><xsl:value-of select="n1:title"/></h1>
        <xsl:for-each select="n1:recordTarget/n1:patientRole/n1:patient">
          <p>Patient: <xsl:for-each select="n1:name/*"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each></p>
        </xsl:for-each>
        <table>
          <thead><tr><th>Datum</th><th>Impfstoff</th></tr></thead>
          <tbody>
            <xsl:for-each select="//n1:substanceAdministration">
              <xsl:sort select="n1:effectiveTime/@value[$showChronologicalView = '1']"/>
              <xsl:sort select="n1:consumable/n1:manufacturedProduct/n1:manufacturedMaterial/n1:name"/>
              <tr>
                <td><xsl:value-of select="concat(substring(n1:effectiveTime/@value, 7, 2), '.', substring(n1:effectiveTime/@value, 5, 2), '.', substring(n1:effectiveTime/@value, 1, 4))"/></td>
                <td><xsl:value-of select="n1:consumable/n1:manufacturedProduct/n1:manufacturedMaterial/n1:name"/></td>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
