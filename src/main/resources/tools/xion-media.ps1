# Media helper that core/platform/MediaTool runs: probe, thumb, video, audio and wav, each
# printing one JSON line ({"ok":true,...} or {"ok":false,"error":...}). The work is done by
# ffmpeg and ffprobe from PATH.
param(
    [Parameter(Position = 0)][string]$Cmd,
    [string]$In,
    [string]$Out,
    [int]$Height = 720,
    [int]$Kbps = 1500,
    [int]$Size = 480,
    [int]$Rate = 24000
)
$ErrorActionPreference = 'Stop'

function Reply($o) { $o | ConvertTo-Json -Compress; exit 0 }
function Fail($why) { Reply @{ ok = $false; error = $why } }

function Probe($file) {
    $w = & ffprobe -v error -select_streams v:0 -show_entries stream=width -of csv=p=0 $file | Select-Object -First 1
    $h = & ffprobe -v error -select_streams v:0 -show_entries stream=height -of csv=p=0 $file | Select-Object -First 1
    $d = & ffprobe -v error -show_entries format=duration -of csv=p=0 $file | Select-Object -First 1
    $ms = 0
    if ($d -match '^[0-9.]+$') { $ms = [int64]([double]::Parse($d, [Globalization.CultureInfo]::InvariantCulture) * 1000) }
    @{ width = [int]("0$w"); height = [int]("0$h"); durationMs = $ms; video = [bool]$w }
}

if (-not (Get-Command ffmpeg -ErrorAction SilentlyContinue) -or -not (Get-Command ffprobe -ErrorAction SilentlyContinue)) { Fail 'ffmpeg not installed' }
if (-not (Test-Path -LiteralPath $In)) { Fail 'no input file' }

switch ($Cmd) {
    'probe' {
        $p = Probe $In
        Reply @{ ok = $true; durationMs = $p.durationMs; width = $p.width; height = $p.height; video = $p.video }
    }
    'thumb' {
        & ffmpeg -v error -y -i $In -frames:v 1 -vf "scale=${Size}:-2" -f image2 -c:v png $Out
        if ($LASTEXITCODE -ne 0) { Fail 'thumbnail failed' }
        Reply @{ ok = $true }
    }
    'video' {
        $scale = "scale='if(gt(iw,ih),-2,min($Height,iw))':'if(gt(iw,ih),min($Height,ih),-2)'"
        & ffmpeg -v error -y -i $In -vf $scale -c:v libx264 -b:v "${Kbps}k" -pix_fmt yuv420p -c:a aac -b:a 96k -movflags +faststart -f mp4 $Out
        if ($LASTEXITCODE -ne 0) { Fail 'transcode failed' }
        $p = Probe $Out
        Reply @{ ok = $true; width = $p.width; height = $p.height }
    }
    'audio' {
        & ffmpeg -v error -y -i $In -vn -c:a aac -b:a "${Kbps}k" -ar $Rate -f mp4 $Out
        if ($LASTEXITCODE -ne 0) { Fail 'audio failed' }
        Reply @{ ok = $true }
    }
    'wav' {
        & ffmpeg -v error -y -i $In -vn -f wav $Out
        if ($LASTEXITCODE -ne 0) { Fail 'wav failed' }
        Reply @{ ok = $true }
    }
    default { Fail 'unknown command' }
}
