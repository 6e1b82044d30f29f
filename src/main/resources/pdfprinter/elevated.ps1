# Runs elevated, through one UAC prompt (PdfPrinterInstall.elevated): installs PDFCreator from the
# bundled setup when its driver is missing, then adds the printer on PDFCreator's port.
# The caller only sees the log file: its text ends with OK on success.
param([string]$Installer, [string]$PrinterName, [string]$Log)

$ErrorActionPreference = 'Stop'
try {
    if (-not (Get-PrinterDriver -Name 'PDFCreator' -ErrorAction SilentlyContinue)) {
        if (-not $Installer -or -not (Test-Path -LiteralPath $Installer)) {
            throw "the PDFCreator setup is not bundled with this install ('$Installer')"
        }
        $setup = Start-Process -FilePath $Installer -ArgumentList '/VERYSILENT', '/SUPPRESSMSGBOXES', '/NORESTART' -Wait -PassThru
        if ($setup.ExitCode -ne 0) { throw "PDFCreator setup exited with code $($setup.ExitCode)" }
    }
    if (-not (Get-Printer -Name $PrinterName -ErrorAction SilentlyContinue)) {
        Add-Printer -Name $PrinterName -DriverName 'PDFCreator' -PortName 'pdfcmon'
    }
    Set-Content -LiteralPath $Log -Value "printer '$PrinterName' installed: OK" -Encoding UTF8
} catch {
    Set-Content -LiteralPath $Log -Value "FAILED: $($_.Exception.Message)" -Encoding UTF8
    exit 1
}
