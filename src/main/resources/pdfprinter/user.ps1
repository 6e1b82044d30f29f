# Per-user settings of the PDF printer (PdfPrinterInstall.userSettings). The lines above this one
# set $PrinterName, $Target (the IN folder) and $MakeDefault ('1' or '0').
# Prints OK last on success; any error stops the script with a non-zero exit code.
$ErrorActionPreference = 'Stop'

function Set-Setting([string]$Key, [string]$Name, [string]$Value) {
    # New-Item -Force on an existing key would wipe its values, so it is only made when missing.
    if (-not (Test-Path -LiteralPath $Key)) { New-Item -Path $Key -Force | Out-Null }
    Set-ItemProperty -LiteralPath $Key -Name $Name -Value $Value
}

$settings = 'HKCU:\Software\pdfforge\PDFCreator\Settings'
$profile = "$settings\ConversionProfiles\0"

# The default profile saves every job into the IN folder without asking and without a viewer.
Set-Setting $profile 'TargetDirectory' $Target
Set-Setting "$profile\AutoSave" 'Enabled' 'True'
Set-Setting "$profile\AutoSave" 'EnsureUniqueFilenames' 'True'
Set-Setting "$profile\OpenViewer" 'Enabled' 'False'

# Jobs sent to this printer use that profile.
$mapping = "$settings\ApplicationSettings\PrinterMappings"
Set-Setting $mapping 'numClasses' '1'
Set-Setting "$mapping\0" 'PrinterName' $PrinterName
Set-Setting "$mapping\0" 'ProfileGuid' 'DefaultGuid'

if ($MakeDefault -eq '1') {
    (New-Object -ComObject WScript.Network).SetDefaultPrinter($PrinterName)
}
Write-Output 'OK'
